/*
 * Builds the flat pose layout for one model variant and compiles that variant's animation clips
 * and spring and fan bindings against it. The standard bones come first, then the extra parts from
 * the variant's specs, and each part takes eight consecutive floats (x, y, z, xRot, yRot, zRot,
 * vis, sc) in the rest and pose arrays. Named virtual channels are numbered after all part
 * channels, starting at n * 8. The constructor fills them in order: part table, rest pose, virtual
 * channels, clips, spring sim and fan groups, and only then sizes the extra-channel buffers.
 */
package com.ellato.helper.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** The part layout + buffers for one variant (standard bones plus its {@link HelperVariantParts} specs). */
final class HelperMotionRig {
    /** Standard bones, fixed table indices 0..24. */
    static final String[] STD_NAMES = {
        "root","bodybottom","bodymiddle","bodytop","bodytop_female","neck","head","hair1","hair2",
        "rightarm","rightarmlower","leftarm","leftarmlower","rightwing","leftwing",
        "skirt1","skirt2","skirt3","tail1","tail2","tail3","rightleg","rightleglower","leftleg","leftleglower"};
    private static final String[] AXES = {"x","y","z","xRot","yRot","zRot","vis","sc"};

    final String variant;
    /**
     * Snapshot of the motion data generation at the moment this rig is built.
     */
    final int generation = HelperMotionData.generation;
    final int n;                                   // standard + extra part count
    final ModelPart[] parts;
    final HelperVariantParts.Spec[] specs;          // null for standard parts
    final float[] rest;                       // rest pose (px,py,pz,rx,ry,rz,vis,sc) per part
    final float[] pose;                       // live local pose in the same layout
    final float[] xch;                        // scratch extra-channel array
    final HelperMotion.VariantMotion vm;
    final HelperMotion.Bind bind;
    final int fxGlow;
    final int[] follow;                       // std index a tentacle follows, -1 none
    final Map<String,Integer> xIndex = new HashMap<>();
    final String[] xNames;                     // index -> extra-channel name

    HelperMotionRig(String variant, ModelPart[] std, List<HelperVariantParts.Spec> specList,
                    List<ModelPart> tparts) {
        this.variant = variant;
        this.n = std.length + specList.size();
        this.parts = new ModelPart[n];
        this.specs = new HelperVariantParts.Spec[n];
        Map<String,Integer> byName = new HashMap<>();
        // A standard bone's index in std is its name's index in STD_NAMES, so std must be ordered
        // like that table and be no longer than it.
        for (int i = 0; i < std.length; i++) { parts[i] = std[i]; byName.put(STD_NAMES[i], i); }
        for (int i = 0; i < specList.size(); i++) {
            // tparts and specList are matched by position: the i-th extra model part belongs to
            // the i-th spec.
            int idx = std.length + i; parts[idx] = tparts.get(i); specs[idx] = specList.get(i);
            byName.put(specList.get(i).name, idx);
        }
        this.follow = new int[n];
        for (int i = 0; i < n; i++) {
            Integer fo = specs[i] != null && specs[i].follow != null ? byName.get(specs[i].follow) : null;
            // A follow target that names another extra part, or no known part, resolves to -1.
            follow[i] = fo != null && fo < std.length ? fo : -1;     // only standard parts can be followed
        }

        // Part i occupies slots i*8 to i*8+7; for example, head (index 6) has its xRot at 6*8+3 =
        // 51.
        this.rest = new float[n * 8];
        this.pose = new float[n * 8];
        for (int i = 0; i < n; i++) {
            int o = i * 8;
            if (specs[i] == null) {          // standard: capture the model's baked default pose
                PartPose pp = parts[i].getInitialPose();
                rest[o] = pp.x; rest[o+1] = pp.y; rest[o+2] = pp.z;
                rest[o+3] = pp.xRot; rest[o+4] = pp.yRot; rest[o+5] = pp.zRot;
                rest[o+6] = 1f;
            } else {                         // extra part: authored rest pose
                HelperVariantParts.Spec s = specs[i];
                rest[o] = s.px; rest[o+1] = s.py; rest[o+2] = s.pz;
                rest[o+3] = s.rx; rest[o+4] = s.ry; rest[o+5] = s.rz;
                rest[o+6] = s.hidden ? 0f : 1f;
            }
            // Scale starts at 1 for every part, whether it is standard or extra.
            rest[o+7] = 1f;
        }

        // Virtual channels: spread groups present + fx.glow.
        List<String> xNames = new ArrayList<>();
        Map<String,Integer> xIdx = new HashMap<>();
        Set<String> groups = new HashSet<>();
        // Spread channels are registered first, one per distinct group whose name ends in "fan",
        // followed by fx.glow.
        for (int i = std.length; i < n; i++)
            if (specs[i].group != null && specs[i].group.endsWith("fan")) groups.add(specs[i].group);
        for (String g : groups) addX("spread." + g, xNames, xIdx);
        addX("fx.glow", xNames, xIdx);
        // Virtual channel k is addressed as chBase + k by tracks, right after the last part's
        // eight slots.
        final int chBase = n * 8;

        // Compile the variant's clips.
        HelperMotionData.RawVariant raw = HelperMotionData.variant(variant);
        vm = new HelperMotion.VariantMotion();
        // With no raw data for the variant, vm keeps its default fields and no clips are compiled.
        if (raw != null) {
            // Compiling can register more virtual channels, so it has to finish before nxch and
            // the buffers are sized below.
            vm.idle = compile(raw.idle, byName, chBase, xNames, xIdx);
            vm.walk = compile(raw.walk, byName, chBase, xNames, xIdx);
            vm.run  = compile(raw.run, byName, chBase, xNames, xIdx);
            vm.flourish = new HelperMotion.Clip[raw.flourish.size()];
            for (int i = 0; i < vm.flourish.length; i++)
                vm.flourish[i] = compile(raw.flourish.get(i), byName, chBase, xNames, xIdx);
            vm.nflourish = vm.flourish.length;
        }

        // Flatten the spring sim. depth = number of simulated ancestors above a part.
        List<Integer> simParts = new ArrayList<>();
        Set<String> simNames = new HashSet<>();
        // Only extra parts with a sway spec or physics take part in the spring sim, in table
        // order.
        for (int i = std.length; i < n; i++) if (specs[i].sway != null || specs[i].hasPhys) {
            simParts.add(i); simNames.add(specs[i].name);
        }
        Map<String,HelperVariantParts.Spec> specByName = new HashMap<>();
        Map<String,List<String>> kids = new HashMap<>();
        for (int i = std.length; i < n; i++) {
            specByName.put(specs[i].name, specs[i]);
            // The parent map holds extra parts only, so chains found through it never include
            // standard bones.
            kids.computeIfAbsent(specs[i].parent, k -> new ArrayList<>()).add(specs[i].name);
        }
        HelperMotion.Bind b = new HelperMotion.Bind();
        b.nparts = n; b.chBase = chBase; b.nsim = simParts.size();
        b.simPart = new int[b.nsim];
        b.simPhi = new float[b.nsim];
        b.simRing = new boolean[b.nsim];
        b.simPar = new float[b.nsim * 3];
        b.simSway = new float[b.nsim * 5];
        b.simDepth = new int[b.nsim];
        b.simV = new float[b.nsim * 2];
        b.simG = new float[b.nsim];
        for (int s = 0; s < b.nsim; s++) {
            int i = simParts.get(s); HelperVariantParts.Spec sp = specs[i];
            b.simPart[s] = i; b.simPhi[s] = sp.ang;
            b.simRing[s] = sp.group != null && sp.hasAng && !sp.group.endsWith("fan");
            // A part with physics but no sway spec gets a fixed default of five values.
            float[] sv = sp.sway != null ? sp.sway : new float[]{0, 0, 0, 0.05f, 0};
            for (int k = 0; k < 5; k++) b.simSway[s * 5 + k] = sv[k];
            int d = 0; HelperVariantParts.Spec c = sp;
            while (true) { HelperVariantParts.Spec p = specByName.get(c.parent);
                if (p == null || !simNames.contains(p.name)) break; d++; c = p; }
            b.simDepth[s] = d;
            // Scale damping by the length of the simulated chain running through this part.
            int br = below(sp.name, kids, simNames);
            float g = sp.physG; int exposed = d + br + 1;
            // The chain length counts ancestors, descendants and the part itself. With d = 1 and
            // br = 2, exposed is 4, so g is scaled by 1.3/4 = 0.325. A lone part keeps its
            // authored value.
            if (exposed > 1) g *= 1.3f / exposed;    // longer chain -> less damping per part
            b.simPar[s * 3]     = sp.physP;
            b.simPar[s * 3 + 1] = sp.physZ;
            b.simPar[s * 3 + 2] = g;
            b.simV[s * 2]     = sp.physVx;
            b.simV[s * 2 + 1] = sp.physVz;
            b.simG[s] = sp.physGc;
        }

        // Fan groups: each fan part is driven by its group's spread channel.
        List<Integer> fans = new ArrayList<>();
        for (int i = std.length; i < n; i++)
            if (specs[i].group != null && specs[i].group.endsWith("fan")) fans.add(i);
        // One binding entry per fan part, not per group, so several parts can share one spread
        // channel.
        b.ngrp = fans.size();
        b.grpPart = new int[b.ngrp]; b.grpXch = new int[b.ngrp]; b.grpAng = new float[b.ngrp];
        for (int i = 0; i < b.ngrp; i++) {
            int ti = fans.get(i); b.grpPart[i] = ti; b.grpAng[i] = specs[ti].ang;
            // addX returns the index already registered above for this group, so no duplicate
            // channel is created.
            b.grpXch[i] = addX("spread." + specs[ti].group, xNames, xIdx);
        }

        b.nxch = xNames.size();
        b.xdef = new float[b.nxch];
        // Defaults are computed only after every channel from the clips and fans has been
        // registered, so all of them are covered.
        for (int i = 0; i < b.nxch; i++) b.xdef[i] = HelperMotion.defaultFor(xNames.get(i));
        this.bind = b;
        this.xNames = xNames.toArray(new String[0]);
        this.xch = new float[b.nxch];
        // fx.glow is always registered above, so this lookup never misses.
        this.fxGlow = xIdx.get("fx.glow");
        this.xIndex.putAll(xIdx);
    }

    /** Longest run of simulated descendants (in edges), recursive. */
    private static int below(String name, Map<String,List<String>> kids, Set<String> simNames) {
        // Descent stops at a child that is not simulated, even if that child has simulated
        // children of its own.
        int best = 0; List<String> ks = kids.get(name); if (ks == null) return 0;
        // Example: with a→b→c all simulated, below(c) is 0, below(b) is 1 and below(a) is 2.
        for (String k : ks) if (simNames.contains(k)) best = Math.max(best, 1 + below(k, kids, simNames));
        return best;
    }

    private static int addX(String n, List<String> names, Map<String,Integer> idx) {
        // A name seen before returns its existing index; a new name is appended and gets the next
        // index.
        Integer hit = idx.get(n); if (hit != null) return hit;
        idx.put(n, names.size()); names.add(n); return names.size() - 1;
    }

    /** Import-time channel resolution -> -1 for an unknown target (that track is then skipped). */
    private int channel(String c, Map<String,Integer> byName, int chBase, List<String> xNames,
                        Map<String,Integer> xIdx) {
        // Every fx., spread. or ev. name gets a channel, even one that no part uses.
        if (c.startsWith("fx.") || c.startsWith("spread.") || c.startsWith("ev."))
            return chBase + addX(c, xNames, xIdx);                       // virtual channels live after the part channels
        // The name is split at its last dot into a part name and an axis field, so "head.xRot"
        // resolves to 6*8+3.
        int dot = c.lastIndexOf('.'); if (dot < 0) return -1;
        Integer part = byName.get(c.substring(0, dot)); if (part == null) return -1;
        String f = c.substring(dot + 1);
        for (int i = 0; i < AXES.length; i++) if (AXES[i].equals(f)) return part * 8 + i;
        return -1;                                                       // unknown field -> skip
    }

    private HelperMotion.Clip compile(HelperMotionData.RawClip rc, Map<String,Integer> byName,
                                      int chBase, List<String> xNames, Map<String,Integer> xIdx) {
        // A missing raw clip stays null in the compiled motion.
        if (rc == null) return null;
        HelperMotion.Clip c = new HelperMotion.Clip();
        c.dur = rc.dur;
        List<HelperMotion.Track> tl = new ArrayList<>();
        for (HelperMotionData.RawTrack t : rc.tracks) {
            int ch = channel(t.c, byName, chBase, xNames, xIdx);
            // Tracks whose target cannot be resolved are dropped, so ntracks can be smaller than
            // the raw track count.
            if (ch < 0) continue;
            HelperMotion.Track tk = new HelperMotion.Track();
            // The key and oscillator arrays are assigned by reference and shared with the raw
            // track.
            tk.ch = ch; tk.mode = t.mode; tk.keys = t.keys; tk.nkeys = t.nkeys;
            tk.osc = t.osc; tk.nosc = t.nosc; tk.wIn = t.wIn; tk.wOut = t.wOut;
            tk.loop = t.loop; tk.tb = t.tb;
            tl.add(tk);
        }
        c.tracks = tl.toArray(new HelperMotion.Track[0]);
        c.ntracks = c.tracks.length;
        return c;
    }
}
