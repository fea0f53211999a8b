// Stand-in for the Fuse ad SDK's friend entry (only named in a listener callback).
package com.fusepowered.util;

public class Player {
}
