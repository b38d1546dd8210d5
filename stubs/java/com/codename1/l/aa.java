// Stand-in for the obfuscated Codename One UI layer: PeerComponent, a component that wraps a native view.
package com.codename1.l;

public class aa extends j {
}
