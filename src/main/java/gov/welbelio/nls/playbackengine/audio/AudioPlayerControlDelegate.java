/*
 * Callbacks that receive AudioPlayerState progress snapshots and a final Long result.
 */
package gov.welbelio.nls.playbackengine.audio;

public interface AudioPlayerControlDelegate
{
	void updateProgress(AudioPlayerState newState);
	void didFinishWithResult(Long longResult);
}
