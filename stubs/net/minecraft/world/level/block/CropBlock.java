// Stand-in for Minecraft's CropBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

// A crop whose state carries its age; ripe it drops its produce (and seeds when those differ),
// unripe only its seed.
public class CropBlock extends Block {
    private final BlockState[] states;
    private final Supplier<ItemLike> seed;

    public CropBlock(Properties properties, int maxAge, Supplier<ItemLike> seed) {
        super(properties);
        this.seed = seed;
        states = new BlockState[maxAge + 1];
        states[0] = defaultBlockState();
        // Age lives in one int field per state, not in vanilla's AGE property.
        for (int i = 1; i <= maxAge; i++) states[i] = new BlockState(this, i);
    }

    public int getMaxAge() { return states.length - 1; }
    public boolean isMaxAge(BlockState state) { return state.age >= getMaxAge(); }
    public BlockState getStateForAge(int age) { return states[Math.max(0, Math.min(getMaxAge(), age))]; }

    @Override
    protected List<ItemStack> drops(BlockState state, RandomSource random) {
        if (!isMaxAge(state)) return List.of(new ItemStack(seed.get()));
        List<ItemStack> out = new ArrayList<>(super.drops(state, random));
        // Ripe drops are coded here, with 1 to 3 extra seeds when the first drop is not the seed,
        // where vanilla takes them from the crop's loot table.
        if (out.isEmpty() || !out.get(0).is(seed.get().asItem())) out.add(new ItemStack(seed.get(), 1 + random.nextInt(3)));
        return out;
    }
}
