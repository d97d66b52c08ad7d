package gov.welbelio.nls.playbackengine.model;

/**
 * A level that next/previous can jump by: a book heading level, pages, bookmarks or phrases.
 */
public class NavLevel {
	int level;
	String levelName;
	LevelTypeEnum levelType;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public LevelTypeEnum getLevelType() {
		return levelType;
	}

	public void setLevelType(LevelTypeEnum levelType) {
		this.levelType = levelType;
	}

}
