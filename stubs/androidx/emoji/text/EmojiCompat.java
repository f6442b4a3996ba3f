// Stand-in for androidx.emoji's EmojiCompat (androidx.emoji 1.1.0 is not served by any registry
// here, and emoji2 lives in other packages). Plain: init keeps the one instance and its config;
// emoji are left to the platform font, which draws them where the bundled font would.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat instance;
    final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        EmojiCompat made = new EmojiCompat(config);
        instance = made;
        return made;
    }

    public abstract static class Config {
        protected Config() {
        }
    }
}
