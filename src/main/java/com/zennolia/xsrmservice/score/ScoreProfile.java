/*
 * Groups elements into lists keyed by string, and applies bulk tag, flag and state updates across
 * every list. computeScore picks a type-12 element and writes its adjusted rating into the static
 * ScoringConfig.currentScore, which is shared by all profiles. computeLevel averages the levels of
 * the clusters that the listed elements belong to. mergeFrom fills only the fields still at their
 * unset values (-1, 0 or null), so the first merged profile decides most fields. propagateStates
 * copies active state along each element's getNext chain.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.base.BaseRecord;
import com.zennolia.xsrmservice.model.Cluster;
import com.zennolia.xsrmservice.model.CodeTables;
import com.zennolia.xsrmservice.model.CodedElement;
import com.zennolia.xsrmservice.model.Element;
import com.zennolia.xsrmservice.model.ElementList;
import com.zennolia.xsrmservice.model.FlaggedElement;
import com.zennolia.xsrmservice.model.ScoringConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Identity fields start at -1 and counters at 0; mergeFrom treats these values as unset.
 */
public class ScoreProfile extends BaseRecord {
    public int primaryId = -1;

    public int secondaryId = -1;

    public int groupId = -1;

    public int level = 0;           // 由 computeLevel 计算的级别

    public int flags = 0;
    public int rank = -1;           // 取自 owner 元素的位置
    public Element owner = null;    // rank 所取自的元素

    /**
     * A profile whose weight is 0 is ignored entirely by mergeFrom.
     */
    public double weight = 0;
    /**
     * computeScore scales the rating only when this is above 3 in mode 0; mergeFrom keeps the
     * smaller value, or takes the other profile's value while this one is 0.
     */
    public double threshold = 0;
    /**
     * Third part of toKey, so an unset sequence gives keys ending in "|-1".
     */
    public int sequence = -1;

    public int altId = -1;
    public int extraId = -1;

    // 按 key 分组的元素列表
    public Map<String, ElementList> entries = new HashMap<String, ElementList>();
    public Map<String, ElementList> alternates = new HashMap<String, ElementList>();

    public double scale;
    public long timestamp;


    // 确认可用/不可用
    public boolean ready = true;
    public String tags;

    /**
     * Writes flag 8 through the inherited setFlag; hasFlag8 reads it back, and mergeFrom can only
     * turn it on.
     */
    public void applyEightFlag(boolean falsy) {
        setFlag(falsy, 8);

    }

    /**
     * Every list is visited, with no early exit, so all lists get updateTag; the result is true if
     * any list reported a change.
     */
    public boolean hasItemAndTagEquals(boolean falsy, int tv) {
        boolean truthy = false;
        for (Entry<String, ElementList> m : entries.entrySet()) {
            if (m.getValue().updateTag(falsy, tv)) {
				truthy = true;
			}
        }
        return truthy;
    }

    /**
     * Same pattern as above with updateAll: every list is updated, and the result is true if any
     * of them changed.
     */
    public boolean applyToEntries(int tv, boolean truthy) {
        boolean falsy = false;
        for (Entry<String, ElementList> m : entries.entrySet()) {
            if (m.getValue().updateAll(tv, truthy)) {
				falsy = true;
			}
        }
        return falsy;
    }

    /**
     * Stops at the first type-12 element in HashMap iteration order, which is unspecified, so the
     * chosen element may vary between profiles with different keys.
     */
    public boolean applyToFirstTarget(boolean falsy) {
        boolean truthy = false;
        Element value = null;
        for (Entry<String, ElementList> m : entries.entrySet()) {
            ElementList ti = m.getValue();
            for (Element e : ti.items) {
                if (e.type == 12) {
                    value = e;
                    break;
                }
            }
            if (value != null) {
				break;
			}
        }
        if (value != null) {
            value.apply(falsy);
            truthy = true;
        }
        return truthy;
    }

    /**
     * Only lists whose key maps through XSRMService.getCodeValue into codes are touched; the &&
     * skips updateTag for all other keys.
     */
    public boolean applyToKeys(boolean truthy, int tv, Set<Integer> codes) {
        boolean falsy = false;
        for (Entry<String, ElementList> m : entries.entrySet()) {
            if (codes.contains(XSRMService.getCodeValue(m.getKey())) && m.getValue().updateTag(truthy, tv)) {
				falsy = true;
			}
        }
        return falsy;
    }

    public boolean applyFlagByIndex(int index, boolean value) {
        boolean r = false;
        for (Entry<String, ElementList> e : entries.entrySet()) {
            ElementList els = e.getValue();
            if (els.updateByIndex(index, value)) {
				r = true;
			}
        }
        return r;
    }

    /**
     * groupId starts equal to secondary, and extra goes into the inherited bits that hasFlag2 and
     * hasFlag4 test.
     */
    public ScoreProfile(int primary, int secondary, int lv, int flags, int rank, String tags, double weight, double thd, int extra) {
        this.primaryId = primary;
        this.secondaryId = secondary;
        this.level = lv;
        this.flags = flags;
        this.rank = rank;
        this.tags = tags;
        this.weight = weight;
        this.threshold = thd;
        this.bits = extra;
        this.groupId = secondary;
    }

    /**
     * For example, primary 5, secondary 7 and an unset sequence give "5|7|-1".
     */
    public String toKey() {
        return String.valueOf(this.primaryId) + "|" + String.valueOf(this.secondaryId) + "|" + String.valueOf(this.sequence);
    }

    public String toSecondaryKey() {
        return String.valueOf(this.primaryId) + "|" + String.valueOf(this.secondaryId) + "|" + String.valueOf(this.altId);
    }

    /**
     * Leaves every field at its unset default, ready to be filled by mergeFrom.
     */
    public ScoreProfile() {

    }

    // 根据类型为 12 的元素计算分数并写入 ScoringConfig; 多个列表都有时以最后找到的为准
    public boolean computeScore() {
        // Returns false without touching currentScore when tags are null, empty or exactly "N".
        if (this.tags == null || this.tags.length() <= 0 || this.tags.equals("N")) {
			return false;
		}

        Element ce = null;
        // The break leaves only the inner loop, so a type-12 element in a later list replaces an
        // earlier one.
        for (Entry<String, ElementList> m : entries.entrySet()) {
            ElementList ti = m.getValue();
            int cnt = ti.items.size();
            for (int j = 0; j < cnt; j++) {
                Element e = ti.items.get(j);
                if (e.type == 12) {
                    ce = e;
                    break;
                }
            }
        }
        if (ce == null) {
			return false;
		}
        double sc = 0;
        // For example, a rating of 43 with a threshold of 4 in mode 0 becomes 43 * 30 / 43 = 30.
        if (this.threshold > 3 && ScoringConfig.mode == 0) {
			sc = ce.rating.getScore() * 30.0 / 43.0;
		} else {
			sc = ce.rating.getScore();
		}
        // Mode 3 assumes the element is a CodedElement with a non-empty code; its first character
        // selects a factor, and an unknown prefix keeps the factor at 1.0.
        if (ScoringConfig.mode == 3) {
            double hc = 1.0;
            String ss = ((CodedElement) ce).code.substring(0, 1);
            Integer i = CodeTables.prefixIndex.get(ss);
            if (i != null) {
				hc = CodeTables.factors.get(i).doubleValue();
			}

            sc *= hc;
        }

        // Static and shared, so the last profile to succeed here sets the value every reader sees.
        ScoringConfig.currentScore = sc;
        return true;
    }

    // 级别取各簇级别的平均值, 类型 17 且带标记的元素所在簇只在没有其他簇时使用
    public void computeLevel() {

        // Stays false if no valid cluster is found, which marks the level as not computed.
        this.ready = false;

        HashSet<Cluster> flaggedClusters = new HashSet<Cluster>();
        HashSet<Cluster> plainClusters = new HashSet<Cluster>();
        double flaggedLevelSum = 0;
        double plainLevelSum = 0;
        for (Entry<String, ElementList> ee : entries.entrySet()) {
            ElementList els = ee.getValue();
            int lens = els.items.size();
            for (int k = 0; k < lens; k++) {
                Element el = els.items.get(k);
                // 忽略不参与级别的项
                if (el.isExcluded() || (el.type == 12 && el.isRejected())) {
					continue;
				}
                // 忽略本项已有拒绝标旗的条目
                if (el.type == 11) {
                    boolean rejected = false;
                    // A type-11 element is skipped if any element of its group's cluster is
                    // rejected.
                    Cluster source = el.group.cluster;
                    int cc = source == null ? 0 : source.elements.size();
                    for (int j = 0; j < cc; j++) {
                        Element e = source.elements.get(j);
                        if (e.isRejected()) {
                            rejected = true;
                            break;
                        }
                    }
                    if (rejected) {
						continue;
					}
                }
                Cluster cluster = el.group.cluster;
                if (cluster != null) {
                    // A cluster already counted as non-flagged is never counted again; flagged
                    // type-17 elements go to a separate fallback total.
                    if (!plainClusters.contains(cluster) && cluster.levelInfo.isValid()) {
                        if (el.type == 17 && ((FlaggedElement) el).flagged) {
                            if (flaggedClusters.add(cluster)) {
                                flaggedLevelSum += cluster.levelInfo.getLevel();
                            }
                        } else {
                            plainLevelSum += cluster.levelInfo.getLevel();
                            plainClusters.add(cluster);
                        }
                    }
                }
            }

        }

        int plainCount = plainClusters.size();
        int flaggedCount = flaggedClusters.size();

        boolean computed = false;
        // Non-flagged clusters take priority; for example, levels 3 and 4 give 7 / 2 = 3.5, which
        // truncates to 3. Flagged clusters are used only when no others exist.
        if (plainCount > 0) {
            this.level = (int) (plainLevelSum / plainCount);
            computed = true;
        } else if (flaggedCount > 0) {
            this.level = (int) (flaggedLevelSum / flaggedCount);
            computed = true;
        }


        this.ready = computed;

    }

    public void mergeFrom(ScoreProfile mp) {
        // Merging a zero-weight profile changes nothing, not even tags or entries.
        if (mp.weight == 0) {
			return;
		}
        if (this.primaryId == -1) {
			this.primaryId = mp.primaryId;
		}
        if (this.secondaryId == -1) {
			this.secondaryId = mp.secondaryId;
		}
        if (this.groupId == -1) {
			this.groupId = mp.groupId;
		}
        if (this.level == 0) {
			this.level = mp.level;
		}
        if (this.flags == 0) {
			this.flags = mp.flags;
		}
        // rank and owner move together, and only when the other profile's rank is positive.
        if (this.rank == -1 && mp.rank > 0) {
            this.rank = mp.rank;
            this.owner = mp.owner;
        }

        if (this.tags == null) {
            this.tags = mp.tags;
        } else if (mp.tags != null) {
            // Treats tags as a pipe-separated set; for example, "a|b" merged with "b|c" becomes
            // "a|b|c".
            String[] oldtg = this.tags.split("\\|");
            HashSet<String> ss = new HashSet<String>();
            for (int i = 0; i < oldtg.length; i++) {
				ss.add(oldtg[i]);
			}
            String[] ntg = mp.tags.split("\\|");
            for (int i = 0; i < ntg.length; i++) {
                String it = ntg[i];
                if (!ss.contains(it)) {
					this.tags = this.tags + "|" + it;
				}
            }
        }
        if (this.weight == 0) {
			this.weight = mp.weight;
		}
        if (this.threshold == 0 || mp.threshold < this.threshold) {
			this.threshold = mp.threshold;
		}
        if (this.sequence == -1) {
			this.sequence = mp.sequence;
		}
        // Lists under new keys are shared with mp, not copied; lists under existing keys get mp's
        // elements appended.
        for (Entry<String, ElementList> mm : mp.entries.entrySet()) {
            String k = mm.getKey();
            ElementList mn = mm.getValue();
            ElementList  mg = entries.get(k);
            if (mg == null) {
                entries.put(k, mn);
            } else {
                int tl = mn.items.size();
                for (int t = 0; t < tl; t++) {
                    Element et = mn.items.get(t);
                    mg.add(et);
                }
            }
        }

        if (mp.hasFlag(8)) {
            this.setFlag(true, 8);
        }

    }

    // 将每个元素的状态沿 getNext 链传递, 被修改元素的 id 记入 processed
    public void propagateStates(Set<Integer> processed) {
        for (Entry<String, ElementList> mm : entries.entrySet()) {
            ElementList mn = mm.getValue();
            int tl = mn.items.size();
            for (int t = 0; t < tl; t++) {
                Element et = mn.items.get(t);
                Element p = et.getNext();
                while (p!=null) {
                    // Differing activity copies both state and active flag; both active copies
                    // only a differing state; both inactive leaves p unchanged.
                    if (p.isActive() != et.isActive()) {
                        p.state = et.state;
                        p.setActive(et.isActive());
                        if (processed != null) {
							processed.add(p.id);
						}
                    } else if (p.isActive()&&et.isActive()) {
                        if (p.state!=et.state) {
                            p.state = et.state;
                            if (processed != null) {
                                processed.add(p.id);
                            }
                        }
                    }
                    // Walks to the end of the chain, so a later element whose chain overlaps can
                    // overwrite an earlier one's changes.
                    p=p.getNext();
                }
            }
        }
    }

    /**
     * Tests the inherited bits value set from the constructor's extra argument.
     */
    public boolean hasFlag2() {
        return (this.bits & 2) == 2;
    }

    public boolean hasFlag4() {
        return (this.bits & 4) == 4;
    }

    public boolean hasFlag8() {
        return hasFlag(8);
    }

    /**
     * Re-reads rank from the owner's current position, truncated to int, but only when rank was
     * set and an owner exists.
     */
    public void refreshLevel() {
        if (this.rank != -1 && this.owner != null) {
            this.rank = (int) this.owner.position.getValue();
        }
    }

    @Override
    public String toString() {

        return super.toString();
    }

}
