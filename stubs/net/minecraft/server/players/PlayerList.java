// Stand-in for Minecraft's PlayerList: the online players, the operators and the login check,
// with the @Inject(at = @At("HEAD")) handlers that mixins add to canPlayerLogin.
package net.minecraft.server.players;

import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class PlayerList {
    private record Hook(Object mixin, Method handler) { }

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<Hook> loginHooks = new CopyOnWriteArrayList<>();

    public void addLoginHook(Object mixin, Method handler) {
        handler.setAccessible(true);
        loginHooks.add(new Hook(mixin, handler));
    }

    /** Null lets the player in; a component is the reason they are refused. */
    public Component canPlayerLogin(SocketAddress address, NameAndId profile) {
        // Only mixin hooks decide here; Minecraft's canPlayerLogin also checks bans, IP bans, the
        // whitelist and the player limit.
        for (Hook h : loginHooks) {
            CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("canPlayerLogin", true);
            try {
                h.handler().invoke(h.mixin(), address, profile, cir);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + h.handler() + " failed", e);
            }
            if (cir.isCancelled()) return cir.getReturnValue();
        }
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    public boolean remove(ServerPlayer player) { return players.remove(player); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isOp(NameAndId profile) { return ops.contains(profile.id()); }

    public void op(NameAndId profile) { ops.add(profile.id()); }
}
