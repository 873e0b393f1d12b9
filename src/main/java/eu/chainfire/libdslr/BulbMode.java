package eu.chainfire.libdslr;

/** Display output of the camera during live view and bulb exposures (property 0xD1B0). */
public enum BulbMode {
    关, 开, 高, 中, 低, LCD, LCD_高, LCD_中, LCD_低, LCD_ON
}
