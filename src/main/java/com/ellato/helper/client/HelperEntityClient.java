package com.ellato.helper.client;

import com.ellato.helper.HelperEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Client-only AI hooks, kept out of the common HelperEntity class. */
public final class HelperEntityClient {

    private HelperEntityClient() {}

    /** Makes the helper look at the local player when within 16 blocks. */
    public static void lookAtLocalPlayer(HelperEntity helper) {
        LocalPlayer p = Minecraft.getInstance().player;
        // 256 is 16 squared, which avoids a square root. The test is strict, so a player exactly
        // 16 blocks away is not looked at. The player is null when no world is loaded.
        if (p != null && helper.distanceToSqr(p) < 256.0) {
            // The helper aims at eye height and may turn at most 40 degrees of yaw and pitch per
            // tick toward it.
            helper.getLookControl().setLookAt(p.getX(), p.getEyeY(), p.getZ(), 40.0F, 40.0F);
        }
    }
}
