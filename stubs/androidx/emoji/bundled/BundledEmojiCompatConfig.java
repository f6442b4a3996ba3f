// Stand-in for androidx.emoji-bundled's BundledEmojiCompatConfig (not served by any registry here):
// the config MyApp hands to EmojiCompat.init.
package androidx.emoji.bundled;

import android.content.Context;
import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
        super();
    }
}
