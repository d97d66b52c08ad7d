/*
 * Indexes the audio clips of a book's SMIL files so playback can map between SMIL references and
 * audio positions. Clips are grouped under their SMIL file name with id in the order added, and
 * that key order drives next/previous navigation. A second index maps each audio file's clip begin
 * times back to the SMIL key for position lookups. An absolute position counter, advanced by the
 * caller through updateAbsolutePosition after each clip, stamps every clip with its offset from
 * the start. getAudioFiles reaches clips only through nestedSmilLookupMap, so each key looked up
 * must have an entry there.
 */
package gov.welbelio.nls.playbackengine.model;

import gov.welbelio.nls.playbackengine.audio.AudioFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SmilFile {
	Map<String, List<AudioFile>> smilFileNameWithIdBasedAudioFiles = new LinkedHashMap<String, List<AudioFile>>();
	/**
	 * Per audio file name, maps clip begin in milliseconds to the SMIL key; the keys are sorted so
	 * floorEntry can find the clip covering a position.
	 */
	Map<String, ConcurrentSkipListMap<Integer, String>> audioFileClipBeginBasedMap = new HashMap<String, ConcurrentSkipListMap<Integer, String>>();

	/**
	 * Keys in the order first added; a repeated key is not added again, so indexes here match the
	 * map's key order.
	 */
	List<String> smilFileNameWithIdList = new ArrayList<String>();

	private Map<String, String> nestedSmilLookupMap = new HashMap<String, String>();

	private Map<String, ArrayList<String>> nestedSmilParentMap = new HashMap<String, ArrayList<String>>();

	/**
	 * Running sum of the durations passed to updateAbsolutePosition.
	 */
	long absolutePosTracker = 0;

	public SmilFile() {
	}

	/**
	 * Uses floorEntry, the greatest clip begin at or below the position. Example: with entries 0
	 * to a.smil#p1 and 15000 to a.smil#p2, position 20000 gives a.smil#p2 and position 14999 gives
	 * a.smil#p1. An unknown file, or a position before the first clip begin, gives null.
	 */
	public String getSmilFileNameWithId(ReadingPos readingPos) {
		ConcurrentSkipListMap<Integer, String> audioFileClipBeginBasedMapPerFile = audioFileClipBeginBasedMap.get(readingPos.getFilename());
		if (audioFileClipBeginBasedMapPerFile != null) {
			Map.Entry<Integer, String> entry =  audioFileClipBeginBasedMapPerFile.floorEntry(readingPos.getPositionMS());
			if (entry != null) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Resolves the first key through getAudioFiles, so that key needs a lookup-map entry whose
	 * target has a clip list.
	 */
	public AudioFile getFirstAudioFile() {
		if (smilFileNameWithIdList != null && smilFileNameWithIdList.size() > 0) {
			List<AudioFile> audioFiles = getAudioFiles(smilFileNameWithIdList.get(0));
			if (audioFiles.size() > 0)
				return audioFiles.get(0);
		}
		return null;
	}

	public AudioFile getLastAudioFile() {
		if (smilFileNameWithIdList != null && smilFileNameWithIdList.size() > 0) {
			int size = smilFileNameWithIdList.size();
			List<AudioFile> audioFiles = getAudioFiles(smilFileNameWithIdList.get(size - 1));
			if (audioFiles.size() > 0)
				return audioFiles.get(audioFiles.size() - 1);
		}
		return null;
	}

	public Map<String, List<AudioFile>> getSmilFileNameWithIdBasedAudioFiles() {
		return smilFileNameWithIdBasedAudioFiles;
	}

	public Map<String, ConcurrentSkipListMap<Integer, String>> getAudioFileClipBeginBasedMap() {
		return audioFileClipBeginBasedMap;
	}

	public Map<String, String> getNestedSmilLookupMap() {
		return nestedSmilLookupMap;
	}

	public Map<String, ArrayList<String>> getNestedSmilParentMap() {
		return nestedSmilParentMap;
	}

	/**
	 * The clip is stamped with the tracker's current value first, so the caller must call
	 * updateAbsolutePosition with this clip's duration afterwards. Example: durations 4000 and
	 * 6000 give absolute positions 0 and 4000, then 10000 for the third clip.
	 */
	public void addSmilFileNameWithIdBasedAudioFile(String smilFileNameWithId, AudioFile audioFile) {
		audioFile.setAbsolutePos(absolutePosTracker);
		List<AudioFile> audioFiles = null;
		if (smilFileNameWithIdBasedAudioFiles.containsKey(smilFileNameWithId)) {
			audioFiles = smilFileNameWithIdBasedAudioFiles.get(smilFileNameWithId);
		} else {
			audioFiles = new ArrayList<AudioFile>();
			smilFileNameWithIdBasedAudioFiles.put(smilFileNameWithId, audioFiles);
			smilFileNameWithIdList.add(smilFileNameWithId);
		}
		audioFiles.add(audioFile);
	}

	public void addAudioFileClipBeginBasedEntry(String filename, Integer clipBegin, String smilFileNameWithId) {
		ConcurrentSkipListMap<Integer, String> audioFileClipBeginBasedMapPerFile = null;
		if (audioFileClipBeginBasedMap.containsKey(filename)) {
			audioFileClipBeginBasedMapPerFile = audioFileClipBeginBasedMap.get(filename);
		} else {
			audioFileClipBeginBasedMapPerFile = new ConcurrentSkipListMap<Integer, String>();
			audioFileClipBeginBasedMap.put(filename, audioFileClipBeginBasedMapPerFile);
		}
		// A repeated clip begin in the same file replaces the earlier SMIL key.
		audioFileClipBeginBasedMapPerFile.put(clipBegin, smilFileNameWithId);
	}

	public void addEntryToNestedSmilLookupMap(String smilRefNoId, String smilRefNoIdLookup) {
		nestedSmilLookupMap.put(smilRefNoId, smilRefNoIdLookup);
	}

	public void addEntryToNestedSmilParentMap(String childFileNameNoId, ArrayList<String> parentSmils) {
		nestedSmilParentMap.put(childFileNameNoId, parentSmils);
	}

	/**
	 * Works in two steps: the argument is mapped through nestedSmilLookupMap, and that result is
	 * the clip-list key. A key with no lookup entry yields null.
	 */
	public List<AudioFile> getAudioFiles(String smilFileNameWithId) {
		String smilKey = nestedSmilLookupMap.get(smilFileNameWithId);
		List<AudioFile> list =  smilFileNameWithIdBasedAudioFiles.get(smilKey);
		return list;
	}

	/**
	 * Finds the position with a linear indexOf; an unknown key or the last key gives null.
	 */
	public String getNextSmilFileNameWithId(String currentSmilFileNameWithId) {
		int position = getSmilFileNameWithIdPosition(currentSmilFileNameWithId);
		if (position >= 0) {
			if (++position < smilFileNameWithIdList.size()) {
				return smilFileNameWithIdList.get(position);
			} else {
				return null;
			}
		}
		return null;
	}

	public String getPrevSmilFileNameWithId(String currentSmilFileNameWithId) {
		int position = getSmilFileNameWithIdPosition(currentSmilFileNameWithId);
		if (position >= 0) {
			if (--position >= 0) {
				return smilFileNameWithIdList.get(position);
			} else {
				return null;
			}
		}
		return null;
	}

	public int getSmilFileNameWithIdPosition(String smilFileNameWithId) {
		if (smilFileNameWithIdList != null && smilFileNameWithIdList.size() > 0) {
			return smilFileNameWithIdList.indexOf(smilFileNameWithId);
		}
		return -1;
	}

	public int getTotalNumberOfSmilFileNameWithIds() {
		if (smilFileNameWithIdList != null) {
			return smilFileNameWithIdList.size();
		}
		return 0;
	}

	public void updateAbsolutePosition(int duration) {
		absolutePosTracker += duration;
	}
}
