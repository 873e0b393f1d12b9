package eu.chainfire.libdslr;

/** Live view state (关/开) and resolution (低/中/高). */
public enum LiveViewOption {
    关, 开, 低, 中, 高
}
