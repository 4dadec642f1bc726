package main;

/** A mod to be instantiated by main at startup. */
public interface Mod
{
}
