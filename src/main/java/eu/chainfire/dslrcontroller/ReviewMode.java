package eu.chainfire.dslrcontroller;

/** Review activity modes */
public enum ReviewMode {
    /**
     * No selection list, so only the current item counts as selected.
     */
    无,
    /**
     * 删除 and 移动 each keep a selection list, highlighted red and green in the grid.
     */
    删除,
    移动;
}
