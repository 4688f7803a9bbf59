// Stand-in for Forge 47 (not served by any registry here): a kind of capability a block entity may offer.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
