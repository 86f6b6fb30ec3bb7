package com.almefen.changer.Effects.models;

/**
 * One row of the effects or recordings list: its image, its title and the position that the
 * click callbacks pass back (the effect index, or the index of the recording).
 */
public class EffectItem {

    private int resourceId;
    private String title;
    private int effectPosition;
    /**
     * Every row starts as not playing; only setPlaying changes it.
     */
    private boolean playing = false;

    public EffectItem(int resourceId, String title, int effectPosition) {
        this.resourceId = resourceId;
        this.title = title;
        this.effectPosition = effectPosition;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getEffectPosition() {
        return effectPosition;
    }

    /**
     * Changing this changes what a click on this row passes back to the callbacks.
     */
    public void setEffectPosition(int effectPosition) {
        this.effectPosition = effectPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
