/*
 * Two-way yes or no answer choices, with no don't-know option.
 */
package com.velvilor.player.model;

public enum RadioOptions {
    Yes, No
}
