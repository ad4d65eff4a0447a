package com.solsatra.android.GAND.GloftGATP.S800x480;

/**
 * Plays one animation of a sprite sheet at a screen position: frames advance by their times,
 * looping for ever (loops -1) or a given number of times, after which the animation is done.
 */
final class AnimatedSprite {
    SpriteSheet sheet;
    int animation = -1;
    int frame;
    int flipFlags;
    private int loops;
    private int elapsed;
    private boolean done;
    private int alpha = 255;
    private int x, y;
    private int mode;

    AnimatedSprite() {
    }

    AnimatedSprite(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setSpriteSheet(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    /** Starts anim from its first frame; an id the sheet lacks throws and changes nothing. */
    void setAnimation(int anim, int loops) {
        if (anim < 0 || anim >= sheet.getAnimationCount() || sheet.getAnimFrameCount(anim) == 0) {
            throw new IllegalArgumentException("animation " + anim);
        }
        this.animation = anim;
        this.loops = loops;
        this.frame = 0;
        this.elapsed = 0;
        this.done = false;
    }

    int getRequestedAnimation() {
        return animation;
    }

    boolean isAnimationDone() {
        return done;
    }

    /** Alpha 0 to 255, or -1 for opaque. */
    void setAlpha(int alpha) {
        this.alpha = alpha < 0 ? 255 : alpha;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Mode 1 shows the sprite highlighted, mode 0 plainly. */
    void setMode(int mode) {
        this.mode = mode;
    }

    void update(int dt) {
        if (sheet == null || animation < 0 || done) {
            return;
        }
        elapsed += dt;
        for (int time; (time = Math.max(1, sheet.getAnimFrameTime(animation, Math.max(frame, 0)))) <= elapsed; ) {
            elapsed -= time;
            if (frame + 1 < sheet.getAnimFrameCount(animation)) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                done = true;
                return;
            }
        }
    }

    void paint() {
        if (sheet == null || animation < 0) {
            return;
        }
        sheet.alpha = Level.ghostMode && Level.heroes[0] != null && this == Level.heroes[0].sprite ? alpha / 2 : alpha;
        sheet.highlight = mode == 1;
        sheet.paintAnimFrame(GLLib.canvas, animation, Math.max(frame, 0), x, y, flipFlags);
        sheet.alpha = 255;
        sheet.highlight = false;
    }
}
