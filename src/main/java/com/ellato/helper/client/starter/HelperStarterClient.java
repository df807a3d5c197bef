/*
 * Opens the helper starter screen on the client, passing the given entity NBT straight to its
 * constructor.
 */
package com.ellato.helper.client.starter;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class HelperStarterClient {
    private HelperStarterClient() {
    }

    public static void openScreen(CompoundTag entityData) {
        Minecraft.getInstance().setScreen(new HelperStarterScreen(entityData));
    }
}
