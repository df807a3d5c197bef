// Stand-in for Champions' ChampionEvents (the mod cannot be had here).
package top.theillusivec4.champions.api.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import top.theillusivec4.champions.api.IChampion;

public final class ChampionEvents {
    // Asked before a mob becomes a champion of a tier; the first listener that interrupts decides.
    public static final Event<Spawn> SPAWN = new Event<>(listeners -> (champion, tier, context) -> {
        for (Spawn listener : listeners) {
            EventResult result = listener.spawn(champion, tier, context);
            if (result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    });

    private ChampionEvents() {}

    public interface Spawn {
        // context says how the mob came into the world, e.g. "natural" or "command".
        EventResult spawn(IChampion champion, int tier, String context);
    }
}
