/*
 * Single-method callback applying an operation to a Channel, usable as a lambda.
 */
package com.velvilor.player.model;

public interface ChannelOp {
    void op(Channel channel);
}
