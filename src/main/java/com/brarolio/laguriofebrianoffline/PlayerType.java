package com.brarolio.laguriofebrianoffline;

/**
 * How tracks are played: STREAM plays them from where they are.
 */
public enum PlayerType {
    /**
     * The only constant, so valueOf of any other name throws.
     */
    STREAM
}
