/*
 * Enum of property names, holding the single constant StopPlayerServiceOnExit.
 */
package com.velvilor.player.model;

public enum PropertiesNames {
    StopPlayerServiceOnExit,
}
