// Stand-in for the obfuscated Codename One UI layer: PushCallback, a marker for the app's push receiver.
package com.codename1.j;

public interface a_2 {
}
