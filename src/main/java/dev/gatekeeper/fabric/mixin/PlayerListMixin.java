package dev.gatekeeper.fabric.mixin;

import dev.gatekeeper.fabric.GatekeeperMod;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes every login through {@link GatekeeperMod#checkLogin}; a returned component denies it. */
@Mixin(PlayerList.class)
public class PlayerListMixin {
    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
    private void gatekeeper$checkLogin(SocketAddress address, NameAndId profile, CallbackInfoReturnable<Component> cir) {
        Component denial = GatekeeperMod.checkLogin(address, profile.id(), profile.name());
        if (denial != null) {
            cir.setReturnValue(denial);
        }
    }
}
