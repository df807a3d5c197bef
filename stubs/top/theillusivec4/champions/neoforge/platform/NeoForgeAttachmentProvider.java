// Stand-in for Champions' NeoForgeAttachmentProvider (the mod cannot be had here).
package top.theillusivec4.champions.neoforge.platform;

import java.util.function.Supplier;
import net.neoforged.neoforge.attachment.AttachmentType;

// A champion's tier, on the server entity and on its client copy; present only on champions.
public final class NeoForgeAttachmentProvider {
    private static final AttachmentType<Integer> SERVER_TIER = AttachmentType.builder(() -> 0).build();
    private static final AttachmentType<Integer> CLIENT_TIER = AttachmentType.builder(() -> 0).build();
    public static final Supplier<AttachmentType<Integer>> CHAMPION_DATA = () -> SERVER_TIER;
    public static final Supplier<AttachmentType<Integer>> CHAMPION_DATA_CLIENT = () -> CLIENT_TIER;

    private NeoForgeAttachmentProvider() {}
}
