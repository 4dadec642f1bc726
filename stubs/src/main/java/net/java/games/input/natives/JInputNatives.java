/*
 * Stand-in for net.java.games.input.natives.JInputNatives (an anchor class for the JInput natives,
 * in none of the served jars), written from its caller io.controllers.Controllers, which extracts
 * the natives as resources relative to this class's package. The stubs build (stubs/pom.xml)
 * unpacks the natives of net.java.jinput:jinput:2.0.10:natives-all (libjinput-linux64.so and the
 * others, which sit at that jar's root) into this package's folder.
 */
package net.java.games.input.natives;

public class JInputNatives {
}
