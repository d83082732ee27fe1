// Stand-in for Mojang's authlib, used only to build, test and run the mod here: a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() { return name; }
}
