/*
 * Three-way answer choices: yes, no, or don't know.
 */
package com.velvilor.player.model;

public enum FuzzyRadioOptions {
    Yes, No, DontKnow
}
