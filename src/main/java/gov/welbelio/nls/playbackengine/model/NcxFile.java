/*
 * Holds a book's navigation structure and answers the lookups that playback navigation needs. Nav
 * points and pages are indexed by SMIL reference so the entry covering a position can be found.
 * Nav points are also listed per level in the order added, which drives next/previous movement,
 * and pages are indexed by page reference id for page-to-page steps. addNavPointToLevel builds the
 * level lists, level labels and per-level class counts together, and
 * determineMostFrequentlyUsedClassNames must run once after the last nav point is added. Lookups
 * that miss a direct SMIL reference fall back to nestedSmilParentMap, which must be set before
 * then.
 */
package gov.welbelio.nls.playbackengine.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NcxFile {

  String docTitle;
  String docAuthor;
  /**
   * Keyed by each nav point's SMIL file name and id; a later point with the same key replaces the
   * earlier one.
   */
  Map<String, NavPoint> smilRefBasedNavPoints = new HashMap<String, NavPoint>();
  Map<String, NavPage> smilRefBasedNavPages = new HashMap<String, NavPage>();

  /**
   * A TreeMap, so levels iterate in ascending order. Each list keeps points in the order added,
   * and a point's positionWithinLevel is its index in that list, which next/previous navigation
   * relies on.
   */
  Map<Integer, List<NavPoint>> levelBasedNavPoints = new TreeMap<Integer, List<NavPoint>>();
  /**
   * Keyed by page reference id; the next and previous ids stored on each NavPage are resolved
   * against this map.
   */
  Map<String, NavPage> pageRefBasedNavPages = new TreeMap<String, NavPage>();

  /**
   * Maps a child SMIL reference to the parent references to try when a direct lookup misses; it
   * has no default, so it is null until set.
   */
  private Map<String, ArrayList<String>> nestedSmilParentMap;

  /**
   * Per level, how many nav points carried each nav class; determineMostFrequentlyUsedClassNames
   * reads it and then sets it to null.
   */
  private Map<Integer, Map<String, Integer>> levelBasedNavClassOccurrences = new HashMap<Integer, Map<String, Integer>>();
  Map<Integer, String> levelBasedMostFrequentlyUsedClass = new HashMap<Integer, String>();

  List<NavLevel> navLevelLabels = new ArrayList<NavLevel>();

  boolean skippable;

  public String getDocTitle() {
    return docTitle;
  }

  public void setDocTitle(String docTitle) {
    this.docTitle = docTitle;
  }

  public String getDocAuthor() {
    return docAuthor;
  }

  public void setDocAuthor(String docAuthor) {
    this.docAuthor = docAuthor;
  }

  public Map<String, NavPoint> getSmilRefBasedNavPoints() {
    return smilRefBasedNavPoints;
  }

  public void setSmilRefBasedNavPoints(Map<String, NavPoint> smilRefBasedNavPoints) {
    this.smilRefBasedNavPoints = smilRefBasedNavPoints;
  }

  public Map<Integer, List<NavPoint>> getLevelBasedNavPoints() {
    return levelBasedNavPoints;
  }

  public void setLevelBasedNavPoints(Map<Integer, List<NavPoint>> levelBasedNavPoints) {
    this.levelBasedNavPoints = levelBasedNavPoints;
  }

  public Map<String, NavPage> getPageRefBasedNavPages() {
    return pageRefBasedNavPages;
  }

  public boolean checkIfNavPagesExist() {
    if (pageRefBasedNavPages!=null && pageRefBasedNavPages.size()>0)
      return true;
    else
      return false;
  }

  public void setPageRefBasedNavPages(Map<String, NavPage> pageRefBasedNavPages) {
    this.pageRefBasedNavPages = pageRefBasedNavPages;
  }

  public void addSmilRefBasedNavPoint(NavPoint navPoint) {
    smilRefBasedNavPoints.put(navPoint.getSmilFileNameAndId(), navPoint);
  }

  public void addSmilRefBasedNavPage(NavPage navPage) {
    smilRefBasedNavPages.put(navPage.getSmilFileNameAndId(), navPage);
  }

  public void addPageRefBasedNavPage(String pageRefId, NavPage navPage) {
    pageRefBasedNavPages.put(pageRefId, navPage);
  }

  /**
   * The first point at a new level creates that level's list and a generic "Level n" label, so
   * labels follow the order levels are first seen, not level order.
   */
  public void addNavPointToLevel(int level, NavPoint navPoint) {
    List<NavPoint> levelList = levelBasedNavPoints.get(level);
    if (levelList == null) {
      levelList = new ArrayList<NavPoint>();
      levelBasedNavPoints.put(level, levelList);
      addNavLevelLabel(level, navPoint.getNavClass());
    }
    // The position is taken before the add, so the first point at a level gets 0 and the third
    // gets 2.
    navPoint.setPositionWithinLevel(levelList.size());
    levelList.add(navPoint);
    addNavLevelClassOccurrence(level, navPoint.getNavClass());
  }

  private void addNavLevelLabel(int level, String navClass) {
    NavLevel navLevel = new NavLevel();
    navLevel.setLevelType(LevelTypeEnum.BOOKLEVEL);
    navLevel.setLevel(level);
    navLevel.setLevelName("Level " + level);
    navLevelLabels.add(navLevel);
  }

  private void addNavLevelClassOccurrence(int level, String navClass) {
    Map<String, Integer> navClassOccurrences = levelBasedNavClassOccurrences.get(level);
    if (navClassOccurrences == null) {
      navClassOccurrences = new HashMap<String, Integer>();
      levelBasedNavClassOccurrences.put(level, navClassOccurrences);
    }

    // A null nav class is counted under its own null key, which HashMap allows.
    if (navClassOccurrences.containsKey(navClass)) {
      int numberOfOccurrences = navClassOccurrences.get(navClass).intValue() + 1;
      navClassOccurrences.put(navClass, numberOfOccurrences);
    }
    else {
      navClassOccurrences.put(navClass, 1);
    }
  }

  /**
   * Call only once, after all nav points are added: it stores the winning class per level and then
   * drops the counts, so a later addNavPointToLevel or a repeat call finds them null.
   */
  public void determineMostFrequentlyUsedClassNames() {
    Iterator<Integer> keys = levelBasedNavClassOccurrences.keySet().iterator();
    while (keys.hasNext()) {
      Integer level = keys.next();
      Map<String, Integer> navClassOccurrences = levelBasedNavClassOccurrences.get(level);
      levelBasedMostFrequentlyUsedClass.put(level, getMostFrequentlyUsedClassName(navClassOccurrences));
    }
    levelBasedNavClassOccurrences = null;
  }

  public String getMostFrequentlyUsedClassName(int level) {
    return levelBasedMostFrequentlyUsedClass.get(level);
  }

  /**
   * Finds the highest count, then returns the first key with that count in HashMap iteration
   * order, so which of two tied classes wins does not follow insertion order. Example: {chapter=3,
   * section=1} gives a max of 3 and returns chapter. Each map passed in has at least one entry,
   * because it is created only while recording an occurrence.
   */
  private String getMostFrequentlyUsedClassName(Map<String, Integer> navClassOccurrences) {
    Collection<Integer> occurrences = navClassOccurrences.values();
    Integer maxValue = Collections.max(occurrences);
    Iterator<String> keys = navClassOccurrences.keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      int value = navClassOccurrences.get(key).intValue();
      if (value == maxValue.intValue())
        return key;
    }
    //this case should never hit given a non-empty Map
    return null;
  }

  public List<NavLevel> getNavLevelLabels() {
    return navLevelLabels;
  }

  public void setNavLevelLabels(List<NavLevel> navLevelLabels) {
    this.navLevelLabels = navLevelLabels;
  }

  /**
   * Tries the exact reference first. On a miss it walks the parent references recorded for
   * targetSmil in order and returns the first one that has a nav point; it returns null if none do
   * or if none are recorded.
   */
  public NavPoint getNavPoint(String targetSmil) {
    NavPoint topLevelNavPoint = smilRefBasedNavPoints.get(targetSmil);
    if (topLevelNavPoint == null) {
      ArrayList<String> parentSmilRefs = nestedSmilParentMap.get(targetSmil);
      if (parentSmilRefs == null) return null;
      for (String navRef : parentSmilRefs) {
        topLevelNavPoint = smilRefBasedNavPoints.get(navRef);
        if (topLevelNavPoint != null) {
          return topLevelNavPoint;
        }
      }
    }
    return topLevelNavPoint;
  }

  /**
   * Same parent fallback as getNavPoint, but over the SMIL-indexed pages.
   */
  public NavPage getNavPage(String targetSmil) {
    NavPage navPage = smilRefBasedNavPages.get(targetSmil);
    if (navPage == null) {
      ArrayList<String> parentSmilRefs = nestedSmilParentMap.get(targetSmil);
      if (parentSmilRefs == null) {
        return null;
      }
      for (String navRef : parentSmilRefs) {
        navPage = smilRefBasedNavPages.get(navRef);
        if (navPage != null) {
          return navPage;
        }
      }
    }
    return navPage;
  }

  public NavPage getNavPageByPageRefId(String pageRefId) {
    return pageRefBasedNavPages.get(pageRefId);
  }

  /**
   * Follows the id stored on the page; it returns null at the last page or when that id has no
   * entry in the page-ref map.
   */
  public NavPage getNextNavPage(NavPage navPage) {
    if (navPage == null)
      return null;
    String nextPageId = navPage.getNextPageId();
    if (nextPageId == null)
      return null;
    return pageRefBasedNavPages.get(nextPageId);
  }

  public NavPage getPrevNavPage(NavPage navPage) {
    if (navPage == null)
      return null;
    String prevPageId = navPage.getPrevPageId();
    if (prevPageId == null)
      return null;
    return pageRefBasedNavPages.get(prevPageId);
  }

  /**
   * Steps to the next index in the same level list. The result is returned only if both points
   * have parents with the same navID (compared ignoring case) or the next point is at level 1, so
   * movement stops at a parent boundary. Example: level-2 points at indices 0 and 1 under chapter
   * A and index 2 under chapter B; next of index 0 is index 1, next of index 1 is null.
   */
  public NavPoint getNextNavPoint(NavPoint navPoint) {
    int level = navPoint.getLevel();
    int nextPositionWithinLevel = navPoint.getPositionWithinLevel() + 1;
    NavPoint nextNavPoint = null;
    List<NavPoint> levelList = levelBasedNavPoints.get(level);
    if (levelBasedNavPoints.containsKey(level)) {
      if (levelList != null && nextPositionWithinLevel < levelList.size())
        nextNavPoint = levelList.get(nextPositionWithinLevel);
    }
    if (nextNavPoint != null && nextNavPoint.getParent() != null && navPoint.getParent() != null && (nextNavPoint.getParent().getNavID().equalsIgnoreCase(navPoint.getParent().getNavID())) )
      return nextNavPoint;
    else if(nextNavPoint != null && nextNavPoint.getLevel() == 1)
        return nextNavPoint;
    else
      return null;
  }

  /**
   * Mirrors getNextNavPoint; at index 0 the target is -1, which the bounds check turns into null.
   */
  public NavPoint getPrevNavPoint(NavPoint navPoint) {
    int level = navPoint.getLevel();
    int prevPositionWithinLevel = navPoint.getPositionWithinLevel() - 1;
    NavPoint prevNavPoint = null;
    List<NavPoint> levelList = levelBasedNavPoints.get(level);
    if (levelBasedNavPoints.containsKey(level)) {
      if (levelList != null && prevPositionWithinLevel < levelList.size() && prevPositionWithinLevel >= 0)
        prevNavPoint = levelList.get(prevPositionWithinLevel);
    }
    if (prevNavPoint != null && prevNavPoint.getParent() != null && navPoint.getParent() != null && (prevNavPoint.getParent().getNavID().equalsIgnoreCase(navPoint.getParent().getNavID())) )
      return prevNavPoint;
    else if(prevNavPoint != null && prevNavPoint.getLevel() == 1)
      return prevNavPoint;
    else
      return null;
  }

  /**
   * Resolves pageRefId first, then does the same as the NavPage overload; a null or unknown id
   * gives null.
   */
  public NavPage getNextNavPage(String pageRefId) {
    if (pageRefId == null)
      return null;
    NavPage navPage = pageRefBasedNavPages.get(pageRefId);
    if (navPage == null)
      return null;
    String nextPageId = navPage.getNextPageId();
    if (nextPageId == null)
      return null;
    return pageRefBasedNavPages.get(nextPageId);
  }

  public NavPage getPrevNavPage(String pageRefId) {
    if (pageRefId == null)
      return null;
    NavPage navPage = pageRefBasedNavPages.get(pageRefId);
    if (navPage == null)
      return null;
    String prevPageId = navPage.getPrevPageId();
    if (prevPageId == null)
      return null;
    return pageRefBasedNavPages.get(prevPageId);
  }

  /**
   * Level 1 is treated as the top level. Its list exists only once a point has been added to it,
   * so get(0) always has an element.
   */
  public NavPoint getFirstNavPoint() {
    List<NavPoint> navPoints = levelBasedNavPoints.get(1);
    if (navPoints != null)
      return navPoints.get(0);
    else
      return null;
  }

  public NavPoint getLastNavPoint() {
    List<NavPoint> navPoints = levelBasedNavPoints.get(1);
    if (navPoints != null)
      return navPoints.get(navPoints.size() - 1);
    else
      return null;
  }

  public Map<String, ArrayList<String>> getNestedSmilParentMap() {
    return nestedSmilParentMap;
  }

  public void setNestedSmilParentMap(Map<String, ArrayList<String>> nestedSmilParentMap) {
    this.nestedSmilParentMap = nestedSmilParentMap;
  }

  public boolean getSkippable() {
    return skippable;
  }

  public void setSkippable(boolean skippable) {
    this.skippable = skippable;
  }
}
