package cn.rongcloud.rtc.api;

/**
 * The manager of audio effects.
 */
public interface IAudioEffectManager {
    /**
     * Preload an audio effect.
     *
     * @param filePath The file path of the audio effect.
     * @param id       The ID of the audio effect.
     * @param callback The callback of preloading state.
     * @return The result code.
     */
    int preloadEffect(String filePath, int id, final ILoadingStateCallback callback);

    /**
     * Unload a specified audio effect.
     *
     * @param effectId The ID of the audio effect.
     */
    int unloadEffect(int effectId);


    /**
     * Play a specified audio effect.
     *
     * @param effectId The ID of the audio effect.
     * @param loopCount The times of loop playing.
     * @param publish Whether the audio effect is published to the remote user.
     *
     * @return The result code.
     */
    int playEffect(int effectId, int loopCount, int publish);

    /**
     * Stop a specified audio effect.
     *
     * @param effectId The ID of the audio effect.
     */
    int stopEffect(int effectId);

    /**
     * Stop all playing audio effects.
     */
    int stopAllEffects();


    /**
     * Unload all specified audio effects.
     */
    int unloadAllEffects();

    /**
     * Pause a specified audio effect.
     *
     * @param effectId The ID of the audio effect.
     */
    int pauseEffect(int effectId);

    /**
     * Resume a specified audio effect.
     * @param effectId The ID of the audio effect.
     */
    int resumeEffect(int effectId);


    /**
     * Pause all audio effects.
     */
    int pauseAllEffects();

    /**
     * Resume all audio effects.
     */
    int resumeAllEffects();


    /**
     * Get the volume of a specified audio effect file.
     * @param effectId The ID of the audio effect. The ID of the audio effect file. Each audio
     *                effect file has a unique ID.
     */
    int getEffectVolume(int effectId);

    /**
     * Set the volume of a specified audio effect.
     *
     * @param effectId  The ID of the audio effect. The ID of the audio effect file. Each audio
     *                effect file has a unique ID.
     * @param volume The playback volume of the specified audio effect. The value range is [0,100].
     */
    int setEffectVolume(int effectId, int volume);


    /**
     * Get the effect volume.
     */
    int getEffectsVolume();

    /**
     * Set the volume of audio effects.
     *
     * @param volume The playback volume of the specified audio effect. The value range is [0,100].
     */
    int setEffectsVolume(int volume);



    /**
     * Register an audio effect state observer.
     *
     * @param observer Audio effect state observer object.
     */
    int registerStateObserver(IStateObserver observer);


    /**
     * Unregister an audio effect state observer.
     *
     * @param observer Audio effect state observer object.
     */
    int unregisterStateObserver(IStateObserver observer);


    /**
     * The callback of preloading an audio effect.
     */
    interface ILoadingStateCallback {

        /**
         * Notifies the specified audio effect is loaded.
         *
         * @param code The result code.
         */
        void complete(int code);
    }

    /**
     * The observer of the audio effect state
     */
    interface  IStateObserver {
        /**
         * The audio effect is finished.
         *
         * @param effectId The id of the audio effect.
         */
        void onEffectFinished(int effectId);
    }
}
