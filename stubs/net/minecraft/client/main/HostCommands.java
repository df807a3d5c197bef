// Stand-in for Minecraft's vanilla commands (the game cannot be had here): the few the console needs to set up a scene.
package net.minecraft.client.main;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

// /setblock, /give, /summon, /tp, /execute in <dimension> run tp, /time set, /place structure, /damage, /tick step; ids may leave out "minecraft:".
final class HostCommands {
    private HostCommands() {
    }

    /**
     * Unlike the game's commands, none of these require an operator permission level, and
     * coordinates are plain numbers only, with no ~ or ^ relative forms.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        IntegerArgumentType blockCoord = IntegerArgumentType.integer(-30_000_000, 30_000_000);
        DoubleArgumentType coord = DoubleArgumentType.doubleArg(-3.0E7, 3.0E7);
        d.register(literal("setblock").then(xyz(blockCoord, argument("z", blockCoord)
                .then(argument("block", StringArgumentType.word()).executes(HostCommands::setblock)))));
        // There is no target argument, so the item always goes to Dev; the game's form is /give
        // <targets> <item> [count].
        d.register(literal("give").then(argument("item", StringArgumentType.word())
                .executes(ctx -> give(ctx, 1))
                .then(argument("count", IntegerArgumentType.integer(1, 6400))
                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count"))))));
        // The position is required here, whereas the game's /summon falls back to the source's
        // position and also accepts NBT.
        d.register(literal("summon").then(argument("entity", StringArgumentType.word())
                .then(xyz(coord, argument("z", coord).executes(HostCommands::summon)))));
        d.register(literal("tp").then(xyz(coord, argument("z", coord).executes(ctx -> {
            ServerPlayer dev = ctx.getSource().getPlayerOrException();
            dev.teleportTo(coord(ctx, "x"), coord(ctx, "y"), coord(ctx, "z"));
            return say(ctx, "Teleported Dev to " + dev.getX() + ", " + dev.getY() + ", " + dev.getZ());
        }))));
        // Only the form that takes Dev into another level: /execute in <dimension> run tp x y z.
        d.register(literal("execute").then(literal("in").then(argument("dimension", StringArgumentType.word())
                .then(literal("run").then(literal("tp").then(xyz(coord, argument("z", coord).executes(ctx -> {
                    ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(ctx, "dimension"));
                    ServerLevel level = id == null ? null : Main.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                    if (level == null) throw new CommandSyntaxException("Unknown dimension '" + StringArgumentType.getString(ctx, "dimension") + "'");
                    ServerPlayer dev = ctx.getSource().getPlayerOrException();
                    dev.teleportTo(level, coord(ctx, "x"), coord(ctx, "y"), coord(ctx, "z"), dev.getYRot(), dev.getXRot());
                    return say(ctx, "Teleported Dev to " + dev.getX() + ", " + dev.getY() + ", " + dev.getZ() + " in " + id);
                }))))))));
        d.register(literal("time").then(literal("set")
                .then(literal("day").executes(ctx -> setTime(ctx, 1000)))
                .then(literal("night").executes(ctx -> setTime(ctx, 13000)))));
        d.register(literal("place").then(literal("structure").then(argument("id", StringArgumentType.word())
                .then(xyz(blockCoord, argument("z", blockCoord).executes(ctx -> {
                    Registry<Structure> structures = BuiltInRegistries.byKey(Registries.STRUCTURE);
                    Structure structure = lookup(structures, StringArgumentType.getString(ctx, "id"), "structure");
                    BlockPos pos = blockPos(ctx);
                    ctx.getSource().getPlayerOrException().serverLevel().placeStructure(structures.wrapAsHolder(structure), pos);
                    return say(ctx, "Generated structure " + structures.getKey(structure) + " at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                }))))));
        d.register(literal("damage").then(argument("target", StringArgumentType.word())
                .then(argument("amount", DoubleArgumentType.doubleArg(0.0, 1.0E6)).executes(HostCommands::damage))));
        // The game's /tick step works only while the game is frozen and spreads the steps over the
        // following ticks; here all n ticks, client ones included, run at once inside the command.
        d.register(literal("tick").then(literal("step").then(argument("ticks", IntegerArgumentType.integer(1, 1_000_000))
                .executes(ctx -> {
                    int n = IntegerArgumentType.getInteger(ctx, "ticks");
                    for (int i = 0; i < n; i++) Main.tick();
                    return say(ctx, "Stepped " + n + " ticks");
                }))));
    }

    // x and y in front of the given z argument (with whatever follows it).
    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> xyz(ArgumentType<T> type,
            RequiredArgumentBuilder<CommandSourceStack, T> z) {
        return argument("x", type).then(argument("y", type).then(z));
    }

    /**
     * The game's /setblock also takes a replace, destroy or keep mode; here the block is always
     * replaced.
     */
    private static int setblock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockState state = blockState(StringArgumentType.getString(ctx, "block"));
        BlockPos pos = blockPos(ctx);
        ctx.getSource().getPlayerOrException().level().setBlockAndUpdate(pos, state);
        return say(ctx, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    // <block>[<property>=<value>,...]: of the blocks here only crops have a property, their age.
    private static BlockState blockState(String input) throws CommandSyntaxException {
        int open = input.indexOf('[');
        Block block = lookup(BuiltInRegistries.BLOCK, open < 0 ? input : input.substring(0, open), "block");
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        if (!input.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties");
        for (String property : input.substring(open + 1, input.length() - 1).split(",")) {
            String[] kv = property.split("=", 2);
            if (!(block instanceof CropBlock crop) || !kv[0].equals("age")) {
                throw new CommandSyntaxException("Block " + id + " does not have property '" + kv[0] + "'");
            }
            String value = kv.length < 2 ? "" : kv[1];
            int age = value.matches("\\d+") ? Integer.parseInt(value) : -1;
            if (age < 0 || age > crop.getMaxAge()) {
                throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for age property");
            }
            state = crop.getStateForAge(age);
        }
        return state;
    }

    // Into the first free slot of Dev's inventory, hotbar first.
    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        Item item = lookup(BuiltInRegistries.ITEM, StringArgumentType.getString(ctx, "item"), "item");
        ServerPlayer dev = ctx.getSource().getPlayerOrException();
        // The game's /give merges into matching stacks and drops what does not fit at the player's
        // feet; this takes one empty slot and fails when there is none.
        int slot = dev.getInventory().getFreeSlot();
        if (slot < 0) throw new CommandSyntaxException("Dev's inventory is full");
        ItemStack stack = new ItemStack(item, count);
        dev.getInventory().setItem(slot, stack);
        return say(ctx, "Gave " + count + " [" + stack.getHoverName().getString() + "] to Dev");
    }

    private static int summon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, StringArgumentType.getString(ctx, "entity"), "entity");
        ServerLevel level = ctx.getSource().getPlayerOrException().serverLevel();
        Entity entity = type.create(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        entity.moveTo(coord(ctx, "x"), coord(ctx, "y"), coord(ctx, "z"), 0.0F, 0.0F);
        // For a mob summoned without NBT, the game calls finalizeSpawn before adding it; nothing
        // does that here.
        level.addFreshEntity(entity);
        return say(ctx, "Summoned new " + entity.getName().getString());
    }

    private static int setTime(CommandContext<CommandSourceStack> ctx, long time) {
        for (ServerLevel level : Main.server.getAllLevels()) level.setDayTime(time);
        return say(ctx, "Set the time to " + time);
    }

    // @p is Dev; @e[type=<id>] is the nearest entity of that type in Dev's level.
    private static int damage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer dev = ctx.getSource().getPlayerOrException();
        String target = StringArgumentType.getString(ctx, "target");
        float amount = (float) DoubleArgumentType.getDouble(ctx, "amount");
        Entity victim;
        // In the game @p is the player nearest the source, and /damage takes a single entity, so
        // an @e[type=...] that matches several fails there instead of picking the nearest as here.
        if (target.equals("@p")) {
            victim = dev;
        } else if (target.startsWith("@e[type=") && target.endsWith("]")) {
            EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, target.substring(8, target.length() - 1), "entity");
            Optional<Entity> nearest = dev.level().getAllEntities().stream()
                    .filter(e -> e.getType() == type && e.isAlive())
                    .min(Comparator.comparingDouble(dev::distanceToSqr));
            victim = nearest.orElseThrow(() -> new CommandSyntaxException("No entity was found"));
        } else {
            throw new CommandSyntaxException("Expected @p or @e[type=<id>]");
        }
        if (!victim.hurt(dev.damageSources().generic(), amount)) {
            throw new CommandSyntaxException("Target either cannot take damage or is invulnerable");
        }
        return say(ctx, "Applied " + amount + " damage to " + victim.getName().getString());
    }

    // A registry entry by id, "minecraft:" when no namespace is given.
    private static <T> T lookup(Registry<T> registry, String name, String what) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null || !registry.keySet().contains(id)) throw new CommandSyntaxException("Unknown " + what + " '" + name + "'");
        return registry.get(id);
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
                IntegerArgumentType.getInteger(ctx, "z"));
    }

    private static double coord(CommandContext<CommandSourceStack> ctx, String name) {
        return DoubleArgumentType.getDouble(ctx, name);
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }
}
