/*
 * Single-method callback that takes one string, so it can be given as a lambda.
 */
package com.velvilor.player.components;

public interface StringArgMethod {
    void act(String s);
}
