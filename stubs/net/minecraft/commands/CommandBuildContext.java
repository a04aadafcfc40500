// Stand-in for Minecraft's CommandBuildContext (registry access handed to command registration).
package net.minecraft.commands;

public interface CommandBuildContext { }
