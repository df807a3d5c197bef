#!/usr/bin/env python3
"""Writes the mod's binary assets into src/main/resources (run from anywhere):
placeholder PNG textures, the dialogue bank, the router's word vectors and weights,
and the tiny neural model. Standard library only; the output is the same on every run."""
import gzip, json, random, struct, zlib
from pathlib import Path

RES = Path(__file__).resolve().parent.parent / "src/main/resources/assets/blighted_helper"
AI = RES / "ai"


def write(path, data):
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_bytes(data)


def gz(data):
    # mtime 0 keeps the bytes identical between runs
    return gzip.compress(data, mtime=0)


def png(w, h, rgba):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def textures():
    # The entity textures take the size the variant parts data declares.
    tex_w, tex_h = json.loads((RES / "helper/variant_parts.json").read_text())["tex"]
    for v in ("gaia", "demon", "angel", "jester"):
        write(RES / f"textures/entity/xl_{v}.png", png(tex_w, tex_h, (200, 200, 200, 255)))
        write(RES / f"textures/entity/xl_{v}_glow.png", png(tex_w, tex_h, (0, 0, 0, 0)))
    write(RES / "textures/item/dream_charm.png", png(16, 16, (150, 90, 220, 255)))


# Categories the bank's readers name: the joke and boredom shortcuts, and the mood checks.
BANK = [
    ("GENERAL", "do you ever dream about flying", "Every night! I glide over the clouds and wake up hugging my pillow."),
    ("GENERAL", "what is your favorite color", "Whatever colour the sky turns right before sunrise."),
    ("GENERAL", "thank you for the help", "Anytime, partner. That's what I'm here for."),
    ("HUMOR_JOKES_ROASTS", "roast my house", "It's a lovely dirt hut. Very... brave of you to call it a house."),
    ("HUMOR_JOKES_ROASTS", "tell me a pun", "I'd tell you a creeper pun, but it would blow up in my face."),
    ("HUMOR_JOKES_ROASTS", "rate my build", "Seven out of ten. It loses points for the cobblestone roof."),
    ("BOREDOM_PROJECTS", "i am bored", "Let's build a lighthouse on the nearest cliff. I'll fetch the glass."),
    ("BOREDOM_PROJECTS", "give me a build idea", "A tree house spanning three jungle trees, rope bridges included."),
    ("BOREDOM_PROJECTS", "dare me to do something", "I dare you to spend one night in the deep dark with only a wooden sword."),
    ("COMBAT_TACTICS", "how should i fight a skeleton", "Close the distance behind cover, then strike between its shots."),
    ("COMBAT_TACTICS", "should i use a shield against creepers", "Yes, raise it as the hiss starts and the blast barely hurts."),
    ("COMBAT_TACTICS", "who hits first in a duel", "Whoever waits for the other to swing. Patience wins duels."),
    ("DANGER_WARNINGS", "is it safe to go out at night", "Not without torches and armor. Stay close to me after dark."),
    ("DANGER_WARNINGS", "should i jump into the lava lake", "Absolutely not. Not even with fire resistance, please."),
    ("DANGER_WARNINGS", "is that cave dangerous", "Every cave is dangerous. Light it up as we go."),
    ("SLANG_BANTER", "you are goated", "No cap, I learned it all from watching you."),
    ("SLANG_BANTER", "that was lowkey epic", "Highkey epic, if you ask me."),
    ("SLANG_BANTER", "bruh moment", "A certified bruh moment. We move on."),
]


def bank():
    rows = [{"u": u, "r": r, "c": c} for c, u, r in BANK]
    write(AI / "emily_dialogue_bank.json.gz", gz(json.dumps(rows, indent=0).encode()))


# Router classes: the default guides of EmilyCustomGuides plus none. Each guide's own
# distinctive keywords get a one-hot vector on its class axis, so they route to it.
GUIDES = {
    "create_aeronautics": ["airship", "aeronautics", "propeller", "ballast", "helm"],
    "create_kinetics": ["stress", "overstressed", "rpm", "ponder", "gear", "steam", "wheel", "kinetics", "rotational"],
    "create_enchanting": ["enchanter", "disenchanter", "printer", "hyper", "liquid"],
    "toms_simple_storage": ["toms", "connector", "terminal", "wireless"],
    "cataclysm_bosses": ["cataclysm", "monstrosity", "ignis", "leviathan", "harbinger", "remnant"],
    "tempad": ["tempad", "timedoor", "chronon", "twister"],
    "celestisynth": ["celestisynth", "breezebreaker", "solaris", "crescentia", "serenity", "poltergeist"],
}


def router():
    classes = list(GUIDES) + ["none"]
    dim = len(classes)
    words = [(w, c) for c, ws in enumerate(GUIDES.values()) for w in ws]
    wv = struct.pack("<iii", 0x454D4256, len(words), dim)
    for w, _ in words:
        wv += struct.pack("<H", len(w)) + w.encode()
    wv += struct.pack(f"<{len(words)}f", *[1 / 127] * len(words))
    wv += b"".join(bytes(127 if d == c else 0 for d in range(dim)) for _, c in words)
    write(AI / "emily_wordvecs.bin.gz", gz(wv))

    hidden, buckets = dim, 16
    eye = [1.0 if h == d else 0.0 for h in range(hidden) for d in range(dim)]
    # none has no axis of its own, only a bias that wins when no keyword is present
    w2 = [1.0 if c == h and classes[c] != "none" else 0.0 for c in range(dim) for h in range(hidden)]
    bias = [2.0 if c == "none" else 0.0 for c in classes]
    rt = struct.pack("<iiiiif", 0x45525453, dim, dim, hidden, buckets, 0.6)
    for c in classes:
        rt += struct.pack("<H", len(c)) + c.encode()
    for arr in (eye, [0.0] * hidden, w2, [0.0] * (dim * buckets), bias):
        rt += struct.pack(f"<{len(arr)}f", *arr)
    write(AI / "emily_router.bin.gz", gz(rt))


def model():
    rng = random.Random(7)
    specials = ["<|bos|>", "<|eos|>", "<think>", "</think>", "<reply>", "</reply>", "<state>", "</state>",
                "<user>", "</user>", "<|topic|>", "<|mood:calm|>", "<|mood:cheerful|>"]
    specials += [f"<|persona:{p}|>" for p in ("GAIA", "DEMON", "ANGEL", "JESTER", "DRAGON")]
    specials += [f"<|hp:{t}|>" for t in ("full", "healthy", "low", "critical")]
    specials += [f"<|time:{t}|>" for t in ("day", "night", "storm")]
    specials += [f"<|env:{t}|>" for t in ("nether", "dreamblight", "deep_dark", "overworld", "cave")]
    specials += ["<|deaths:none|>", "<|deaths:recent|>"]
    vocab = [chr(c) for c in range(32, 127)] + specials
    V = len(vocab)
    # one layer, a few dimensions; engram on, two experts with one picked
    dim, heads, head_dim, latent, rope, shared, routed, experts, topk, buckets, edim = 8, 2, 4, 4, 4, 8, 8, 2, 1, 16, 4
    seq = 192

    def floats(n, lo, hi):
        return struct.pack(f"<{n}f", *[rng.uniform(lo, hi) for _ in range(n)])

    def matrix(out, inp):
        return floats(out, 0.005, 0.02) + bytes(rng.randrange(256) for _ in range(out * inp))

    ids = {t: i for i, t in enumerate(vocab)}
    b = struct.pack("<20i", 0x594C4D45, 2, V, seq, dim, 1, heads, head_dim, latent, rope, shared, routed,
                    experts, topk, buckets, edim, 1, 0, V, 0)
    for t in vocab:
        b += struct.pack("<H", len(t.encode())) + t.encode()
    b += struct.pack("<6i", *[ids[t] for t in ("<|bos|>", "<|eos|>", "<think>", "</think>", "<reply>", "</reply>")])
    b += matrix(V, dim)
    b += matrix(buckets, edim) + matrix(buckets, edim) + matrix(dim, edim * 2) + floats(dim, -1, 1)
    c_dim, r_dim = heads * head_dim, heads * rope
    b += floats(dim, 0.9, 1.1) + matrix(c_dim, dim) + matrix(r_dim, dim) + matrix(latent, dim)
    b += matrix(c_dim, latent) + matrix(c_dim, latent) + matrix(rope, dim) + matrix(dim, c_dim)
    b += floats(dim, 0.9, 1.1) + matrix(shared, dim) + matrix(shared, dim) + matrix(dim, shared)
    b += floats(experts * dim, -1, 1) + floats(experts, 0, 0.1)
    for _ in range(experts):
        b += matrix(routed, dim) + matrix(routed, dim) + matrix(dim, routed)
    b += floats(dim, 0.9, 1.1)
    # gzip although the name says .bin: the engine reads it through GZIPInputStream
    write(AI / "emily_minecraft.bin", gz(b))


if __name__ == "__main__":
    textures()
    bank()
    router()
    model()
