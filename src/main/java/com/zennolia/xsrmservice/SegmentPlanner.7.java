/*
 * Divides a sequence of feature frames against a list of expected intervals and scores how well a
 * frame's ids match each interval's expected sides. Frames live in `frames` and intervals in
 * `segments2`. scoreGroup and scoreGroupWithNeighbors compare a frame's ids with an interval's
 * closed sets on the sides picked by a bit mask; the neighbor variant excuses ids found in
 * adjacent frames within 96 ms. computeWeights must run before computeCoverage, because it builds
 * cumulativeIndex and maxIterations. The other methods search frame ranges for break or split
 * points and prune candidate lists, anchors and chains together with a BeatTracker.
 */
package com.zennolia.xsrmservice;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SegmentPlanner {

    protected com.zennolia.xsrmservice.score.Aligner config = null;
    /**
     * Passed by findSplitPoint as the side mask of scoreGroupWithNeighbors, where bit 2 selects
     * the right side and bit 1 the left side.
     */
    private int windowSize = 0;

    /**
     * Intervals indexed by segment number. computeWeights walks them in order to build
     * cumulativeIndex, and the scoring methods read their closed sets and cross-side id lists.
     */
    protected List<com.zennolia.xsrmservice.score.Interval> segments2 = new ArrayList<>();

    /**
     * Two-level lookup: the outer key is a stamp index and the inner key is a note. hasEntry reads
     * it.
     */
    protected SparseArray<SparseArray<com.zennolia.xsrmservice.score.Intercept>> candidatesByStart = new SparseArray<>();      // 每一个段落候选列表(NoteIndex)

    // 候选拆线段
    private List<com.zennolia.xsrmservice.score.Track> chains = new ArrayList<>();

    // 帧特征列表
    protected List<com.zennolia.xsrmservice.score.Page> frames = new ArrayList<>();

    // 按 index 查找的补充帧列表
    private List<com.zennolia.xsrmservice.score.Page> nodes;

    // --- 事件原始位置 -> 事件索引映射 (保存) ---
    protected SparseArray<Integer> cumulativeIndex;     // 事件坐标到位置的映射，key=事件坐标, val=位置

    /**
     * Set by computeWeights to the truncated total spacing cost. computeCoverage uses it as the
     * default span and as the fallback end slot.
     */
    protected int maxIterations;                // 事件位置数

    /**
     * removeRange rebuilds this list in place, keeping only anchors whose endFrame lies outside
     * the removed range.
     */
    private List<com.zennolia.xsrmservice.score.Intercept> anchors;                               // 保存被锁定的点位置
    /**
     * removeRange drops keys first..last here in step with the anchors list, so both views shrink
     * together.
     */
    private SparseArray<com.zennolia.xsrmservice.score.Intercept> anchorsByIndex;  // 按 noteIndex 做索引：noteIndex -> anchor

    /**
     * Offers a frame/note pair to the tracker as an extra input only after every guard passes: the
     * frame exists, the segment index is valid, and neither this segment nor the previous one
     * already holds a result for the note. Any failed guard returns silently and adds nothing.
     */
    private void addCandidate(com.zennolia.xsrmservice.score.BeatTracker beats, int segIndex, int stamp, int note) {

        com.zennolia.xsrmservice.score.Page frame = (stamp >= 0 && stamp < frames.size()) ? frames.get(stamp) : null;
        if (frame == null) return;

        if (segIndex < 0 || segIndex >= segments2.size()) return;
        com.zennolia.xsrmservice.score.Interval segA = segments2.get(segIndex);
        if (segA.hasResult(note)) return;

        // Checking segIndex-1 as well keeps a note already resolved in the previous segment from
        // being offered again here. For segIndex 0 the index is -1 and this check is skipped.
        int prevIdx = segIndex - 1;
        if (prevIdx >= 0 && prevIdx < segments2.size()) {
            if (segments2.get(prevIdx).hasResult(note)) return;
        }

        // A frame that is not stable still qualifies once it has been hit three or more times.
        if (frame.isStable() || frame.hitCount >= 3) {
            beats.addExtraInput(segIndex, stamp, note);
        }
    }

    /**
     * True only when candidatesByStart holds a non-empty map for the stamp and that map has a
     * non-null entry for the note. An empty inner map counts as absent.
     */
    private boolean hasEntry(int stampIndex, int note) {
        SparseArray<com.zennolia.xsrmservice.score.Intercept> map = candidatesByStart.get(stampIndex);
        if (map == null || map.size() <= 0) return false;

        com.zennolia.xsrmservice.score.Intercept seg = map.get(note, null);
        if (seg == null) return false;

        return true;
    }

    /**
     * Returns the fraction of event slots in the tracker's span that none of its collected stamps
     * map to, computed as 1 minus distinct slots over span size. Example: start slot 2 and end
     * slot 11 give a span of 10; stamps landing on 4 distinct slots give 1 - 4/10 = 0.6.
     * cumulativeIndex must already be built by computeWeights.
     */
    protected double computeCoverage(com.zennolia.xsrmservice.score.BeatTracker tracker) {
        HashSet<Integer> segments = new HashSet<>();
        HashSet<Integer> result = new HashSet<>();
        // The three sources are merged into one set, so a stamp reported by more than one source
        // is counted once.
        tracker.collectExtraInputs(segments);
        tracker.copyMissingBeats(segments);
        tracker.collectLongEvents(segments);

        int totalHits = maxIterations;

        // 全局基准
        com.zennolia.xsrmservice.score.BeatEvent min = tracker.getStartNote();
        com.zennolia.xsrmservice.score.BeatEvent max = tracker.getEndNote();

        if (min != null && max != null) {
            // The defaults 0 and maxIterations-1 let a start or end position missing from
            // cumulativeIndex fall back to the first or last slot.
            int minSlot = cumulativeIndex.get(min.getPosition(), 0);
            int maxSlot = cumulativeIndex.get(max.getPosition(), maxIterations - 1);
            totalHits = maxSlot - minSlot + 1;
        }

        for (int stampId : segments) {
            // Stamps without a slot are skipped. Because result is a set of slots, two stamps
            // sharing a slot add only one.
            int index = cumulativeIndex.get(stampId, -1);
            if (index == -1) continue;
            result.add(index);
        }

        double score = 1.0 - (double) result.size() / totalHits;

        return score;
    }

    /**
     * 从 start 之后查找下一个可以作为分段起点的帧，找不到返回 -1
     */
    protected int findNextBreak(int start, int end) {
        // Scans frames after start, up to but not including end, and returns the first one with a
        // candidate that passes every filter; it returns -1 if none does. Each candidate must meet
        // the score floor, the 100 ms gap and this loudness floor scaled by AudioConfig.ratio. A
        // candidate also present in the previous frame must pass two more comparisons. start must
        // be a valid frame index, because frames.get is called on it directly.
        double minLevel =  com.zennolia.xsrmservice.audio.AudioConfig.ratio * 2666.0;

        com.zennolia.xsrmservice.score.Page prev = frames.get(start);   // 启动帧
        // Holds the previous frame's ids. It is refreshed at the end of every step, so it always
        // describes the frame just before curr.
        HashSet<Integer> lastCands = new HashSet<>(prev.ids);

        HashSet<Integer> inList = new HashSet<>();

        for (int step = start + 1; step < end; step++) {

            com.zennolia.xsrmservice.score.Page curr = frames.get(step);

            // 提取候选 清理候选列表
            if (curr.candidates.size() > 0) {
                // inList starts with every candidate of this frame, and each filter removes the
                // ones that fail; whatever is left decides the break.
                inList.clear();
                inList.addAll(curr.candidates);

                for (int identity : curr.candidates) {

                    boolean block = false;

                    double metric = curr.scores.get(identity, 0.);
                    double noteLevel = 0.;

                    // 1. 得分低于门限的候选去掉
                    if (metric <0.80) {
                        block = true;
                        inList.remove(identity);
                    }

                    // 2. 计算单调时间
                    long ms = 0;
                    if (block == false) {
                        // prev is always the immediately preceding frame, so a frame arriving less
                        // than 100 ms after its predecessor loses every candidate.
                        ms = curr.timestamp - prev.timestamp;
                        if (ms < 100) {
                            block = true;
                            inList.remove(identity);
                        }
                    }

                    // 3. 计算音量值比较
                    if (block == false) {
                        noteLevel = curr.levelOf(identity);
                        if (noteLevel < minLevel) {
                            inList.remove(identity);
                            block = true;
                        }
                    }

                    if (block == false) {
                        // Only ids also present in the previous frame face these checks. Example:
                        // prevLevel 100 and noteLevel 70 is rejected, since 70 < 75. With
                        // noteLevel 200, prevLevel 100, a rising score and ms 200, the second rule
                        // rejects too, since 100 < 150 and 200 <= 320.
                        if (lastCands.contains(identity) == true) {
                            double prevScore = prev.scores.get(identity, 0.);
                            double prevLevel = prev.levelOf(identity);

                            // 1. 简单比较音量
                            if (noteLevel < prevLevel * 0.75) {
                                inList.remove(identity);
                                block = true;
                            }

                            //2. 综合计算判断
                            if (block == false) {

                                // 3. 比较上一次的信息
                                if (prevScore < metric) {
                                    if (prevLevel < noteLevel * 0.75 && ms <= 320) {
                                        inList.remove(identity);
                                        block = true;
                                    }
                                }
                            }
                        }
                    }

                    // Once every candidate has been removed, nothing can be re-added in this
                    // frame, so the remaining candidates are not examined.
                    if (block == true && inList.size() == 0) {
                        break;
                    }

                }

                // Any surviving candidate makes this step the break, even if other candidates were
                // dropped.
                if (inList.size() > 0) {
                    return step;
                }

            }

            // prev and lastCands advance on every step, including frames with no candidates, so
            // comparisons are always between adjacent frames.
            lastCands.clear();
            lastCands.addAll(curr.ids);
            prev = curr;
        }

        return -1;
    }

    /**
     * Linear scan of chains that returns the position of the first track whose first intercept
     * starts at or after seg.startFrame. An empty chains list also yields 0.
     */
    public int findInsertIndex(com.zennolia.xsrmservice.score.Intercept seg) {
        int size = chains.size();
        int index = 0;
        while (index < size) {
            // 第一个 startFrame >= seg.startFrame 的元素位置
            if (chains.get(index).getFirstIntercept().startFrame >= seg.startFrame) return index;
            index++;
        }
        // 没有找到时返回 0
        return 0;
    }

    /**
     * 重复反复 mergeSegments 直到没有变化为止。
     */
    protected com.zennolia.xsrmservice.score.Chain refineUntilStable(com.zennolia.xsrmservice.score.Chain seed,
                                               List<com.zennolia.xsrmservice.score.Track> rightNodes,
                                               List<com.zennolia.xsrmservice.score.Track> leftNodes) {
        // Merges right nodes into seed repeatedly until a pass leaves the track count unchanged,
        // then does the same with left nodes. The loop ends only when mergeSegmentsFlagged stops
        // changing the count, so a count that changed on every pass would never stop.
        int prev = seed.tracks.size();

        // 重复合并
        while (true) {
            seed = mergeSegmentsFlagged(rightNodes, seed, true);
            if (prev == seed.tracks.size()) break;
            prev = seed.tracks.size();
        }

        // 尝试左合并
        if (rightNodes != leftNodes) {
            while (true) {
                prev = seed.tracks.size();
                seed = mergeSegmentsFlagged(leftNodes, seed, true);
                if (prev == seed.tracks.size()) break;
            }
        }

        return seed;
    }

    /**
     * 在 (leftId, rightId) 区间内寻找得分最高的帧作为分界点，得分不足 threshold 时返回 null
     */
    protected com.zennolia.xsrmservice.score.Intercept findSplitPoint(int stampId, int leftId, int rightId, double threshold) {

        // Walks frames from rightId-1 down to leftId+1 and scores each against segment stampId.
        // The strict > keeps the highest-index frame among equal averages. The 0.001 slack means a
        // threshold of 0.5 still accepts a best average of 0.4995.
        double average = 0.0;
        com.zennolia.xsrmservice.score.Intercept result = null;

        for (int id = rightId - 1; id > leftId; id--) {

            com.zennolia.xsrmservice.score.Page frame = frames.get(id);
            com.zennolia.xsrmservice.score.Intercept segA = scoreGroupWithNeighbors(frame, id, stampId, windowSize, false);
            double v = segA.getAverage();

            if (v > average) {
                average = v;
                result = segA;

                // Only the frames that improve on the best so far are stamped, so the returned
                // intercept has startFrame set to its frame and endFrame set to the segment
                // number.
                segA.startFrame = id;
                segA.endFrame = stampId;
            }
        }

        if (average >= threshold - 0.001) {
            return result;
        }

        return null;
    }

    /**
     * Scores a frame's ids against segment index's closed sets. Mask bit 2 scores the right side
     * and bit 1 the left side; a mask of exactly 3 also adds cross-side matches. Returns null when
     * no side applies. expected ends as 2 for the right side only, 1 for the left only and 3 for
     * both.
     */
    public com.zennolia.xsrmservice.score.Intercept scoreGroup(com.zennolia.xsrmservice.score.Page frame, int index, int maskType) {

        com.zennolia.xsrmservice.score.Interval seg = segments2.get(index);

        // membership is the frame's id count, capped at 5 in the weight. Example: closed set of 4,
        // three present plus one neighbor hit, and a frame of 8 ids gives 4 / 5 / 4 = 0.2.
        int membership = frame.ids.size();
        com.zennolia.xsrmservice.score.Intercept newSeg = null;
        int evenCount = 0;

        if ((maskType & 2) != 0 && seg.hasSide(2) && seg.rightSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            int leftCount = 0;
            double leftScore = 0;

            // A present id scores 1, plus 1 for each neighbor offset that is also in the frame. A
            // missing id is counted and recorded instead.
            for (int leftId : seg.rightSide.closed) {

                if (frame.ids.contains(leftId) == true) {
                    leftScore += 1;
                    exists.add(leftId);

                    // 判断 阶差
                    for (int id = 0; id < com.zennolia.xsrmservice.score.Defaults.neighborOffsets.length; id++) {
                        int delta = leftId + com.zennolia.xsrmservice.score.Defaults.neighborOffsets[id];

                        if (frame.ids.contains(delta) == true) {
                            leftScore += 1;
                            exists.add(delta);
                        }
                    }

                    continue;
                }

                leftCount++;
                leftIds.add(leftId);
            }

            // Cross scoring runs only when the mask is exactly 3 and at least one right-side id
            // matched. It draws on the segment's leftIds list.
            if (leftScore > 0 && maskType == 3) {
                if (seg.leftIds != null) {
                    for (int stampId : seg.leftIds) {
                        int note = stampId;

                        int change = com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                        leftScore += change;

                        // 尝试相位,八度处理方式
                        if (change == 0) {
                            // A note that scores nothing is retried shifted down by 12, but only
                            // when note+7 is both in the closed set and in the frame.
                            if (seg.rightSide.closed.contains(stampId + 7) && frame.ids.contains(stampId + 7) == true) {
                                note = stampId - 12;
                                leftScore += com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                            }
                        }
                    }
                }
            }

            newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.rightSide = new com.zennolia.xsrmservice.score.Side();
            // ids is set only when something was missing; otherwise it keeps whatever the new Side
            // holds by default.
            if (leftCount > 0) newSeg.rightSide.ids = leftIds;       // 对左键
            newSeg.rightSide.weight = leftScore / (membership < 5 ? membership : 5) / seg.rightSide.closed.size();  // 得分
            newSeg.rightCount = seg.rightSide.closed.size();
            newSeg.rightSide.count = leftCount;

            // The left branch below increments this, so scoring both sides leaves 3.
            evenCount = 2;
        }

        // Mirrors the right branch for the left side, using the segment's rightIds list for cross
        // scoring. Here leftScore and rightCount hold the left side's hits and misses.
        if ((maskType & 1) != 0 && seg.hasSide(1) && seg.leftSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            evenCount++;

            double leftScore = 0;
            int rightCount = 0;

            for (int rightId : seg.leftSide.closed) {
                if (frame.ids.contains(rightId) == true) {
                    leftScore++;

                    exists.add(rightId);

                    // 判断 阶差
                    for (int delta : com.zennolia.xsrmservice.score.Defaults.neighborOffsets) {
                        delta = delta + rightId;

                        if (frame.ids.contains(delta) == true) {
                            leftScore++;
                            exists.add(delta);
                        }
                    }
                } else {
                    rightCount++;
                    leftIds.add(rightId);
                }
            }

            if (leftScore > 0 && maskType == 3) {
                if (seg.rightIds != null) {
                    for (int stampId : seg.rightIds) {
                        int note = stampId;
                        int change = com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                        leftScore += change;

                        // 尝试相位,八度处理方式
                        if (change == 0) {
                            if (seg.leftSide.closed.contains(stampId + 7) && frame.ids.contains(stampId + 7) == true) {
                                note = stampId - 12;
                                leftScore += com.zennolia.xsrmservice.score.Defaults.scoreMatches(note, exists, frame);
                            }
                        }
                    }
                }
            }

            if (newSeg == null) newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.leftSide = new com.zennolia.xsrmservice.score.Side();
            newSeg.leftSide.weight = leftScore / (membership < 5 ? membership : 5) / seg.leftSide.closed.size();
            if (rightCount > 0) newSeg.leftSide.ids = leftIds;
            newSeg.leftCount = seg.leftSide.closed.size();
            newSeg.leftSide.count = rightCount;
        }

        if (newSeg != null) newSeg.expected = evenCount;

        return newSeg;
    }

    /**
     * 评估当前音符与预设线段之间的得分，并结合前后相邻帧排除缺失的音符
     */
    protected com.zennolia.xsrmservice.score.Intercept scoreGroupWithNeighbors(com.zennolia.xsrmservice.score.Page frame, int index, int segmentNum,
                                                 int maskType, boolean carryOver) {

        // 获取前后帧关联值
        long diff = 0;

        // Scores like scoreGroup, but a present id adds its frame score instead of 1, and missing
        // ids are excused when the previous or next frame, within 96 ms, contains them. penalty
        // counts frame candidates that neither side explains. With carryOver, the adjacent entries
        // in frames are used; with nodes set, a gap in frame.index pulls the true neighbor from
        // nodes instead.
        Set<Integer> leftPrev = null;
        Set<Integer> rightPrev = null;

        // 分析获取前一帧结果
        boolean hasPrev = false;
        if (carryOver == true) {

            int lastIndex = index - 1;
            if (lastIndex >= 0 && lastIndex < frames.size()) {
                com.zennolia.xsrmservice.score.Page lastFrame = frames.get(lastIndex);
                diff = frame.timestamp - lastFrame.timestamp;
                // hasPrev is reassigned by the nodes lookup below, so the later check decides
                // whether leftPrev is used at all.
                hasPrev = diff <= 96L;

                if (hasPrev == true) {
                    leftPrev = new HashSet<>(lastFrame.ids);
                }
            }
        }

        if (nodes != null) {
            int lastIndex = index - 1;
            // When the previous frame's index is more than one below frame.index,
            // nodes[frame.index-1] stands in as the real predecessor. nodes must therefore cover
            // frame.index-1.
            if (lastIndex >= 0 && lastIndex < frames.size() && frame.index != -1) {
                com.zennolia.xsrmservice.score.Page lastFrame = frames.get(lastIndex);

                int lastPos = lastFrame.index;
                int minPos = frame.index - 1;
                if (lastPos < minPos) {
                    lastFrame = nodes.get(minPos);

                    diff = frame.timestamp - lastFrame.timestamp;
                    hasPrev = diff <= 96L;
                    if (hasPrev == true) {
                        if (leftPrev == null) {
                            leftPrev = new HashSet<>(lastFrame.ids);
                        } else {
                            leftPrev.addAll(lastFrame.ids);
                        }
                    }
                }
            }
        }

        // 获取下一帧关联结果
        boolean hasNext = false;

        if (carryOver == true) {

            int nextIndex = index + 1;

            if (nextIndex >= 0 && nextIndex < frames.size()) {
                com.zennolia.xsrmservice.score.Page nextFrame = frames.get(nextIndex);
                diff = nextFrame.timestamp - frame.timestamp;
                hasNext = diff <= 96L;

                if (hasNext == true) {
                    rightPrev = new HashSet<>(nextFrame.ids);
                }
            }
        }

        if (nodes != null) {
            int nextIndex = index + 1;

            // Same gap rule forward: nodes[frame.index+1] must exist whenever the next frame skips
            // an index.
            if (nextIndex >= 0 && nextIndex < frames.size() && frame.index != -1) {
                com.zennolia.xsrmservice.score.Page nextFrame = frames.get(nextIndex);

                int nextPos = nextFrame.index;
                int minPos = frame.index + 1;
                if (nextPos > minPos) {
                    nextFrame = nodes.get(minPos);

                    diff = nextFrame.timestamp - frame.timestamp;
                    hasNext = diff <= 96L;
                    if (hasNext == true) {
                        if (rightPrev == null) {
                            rightPrev = new HashSet<>(nextFrame.ids);
                        } else {
                            rightPrev.addAll(nextFrame.ids);
                        }
                    }
                }
            }
        }

        // Starts with all candidates; every closed id matched on either side is removed, and what
        // remains becomes the penalty.
        HashSet<Integer> result = new HashSet<>(frame.candidates);

        com.zennolia.xsrmservice.score.Interval seg = segments2.get(segmentNum);

        int membership = 0;                     // 缺失总计数
        com.zennolia.xsrmservice.score.Intercept newSeg = null;
        int evenCount = 0;

        if ((maskType & 2) != 0 && seg.hasSide(2) && seg.rightSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            int leftCount = 0;
            double leftScore = 0;

            for (int leftId : seg.rightSide.closed) {
                if (frame.ids.contains(leftId) == true) {
                    leftScore += frame.scores.get(leftId);
                    exists.add(leftId);

                    // 删除时间关联帧
                    result.remove(leftId);

                    continue;
                }

                leftCount++;
                leftIds.add(leftId);
            }

            // The do/while(false) block acts as a breakable scope. Missing ids found in the
            // previous frame are removed from both the list and the count.
            if (leftCount != 0) {
                do {
                    if (hasPrev == false || leftPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (leftPrev.contains(key) == true) {
                            leftIds.remove(key);
                            leftCount--;
                        }
                    }

                } while (false);
            }

            if (leftCount != 0) {
                do {
                    if (hasNext == false || rightPrev == null) break;

                    // 向下拷贝需要使用 hash
                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (rightPrev.contains(key) == true) {
                            leftIds.remove(key);
                            leftCount--;
                        }
                    }

                } while (false);
            }

            // 修改主记录得分
            newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.rightSide = new com.zennolia.xsrmservice.score.Side();
            if (leftCount > 0) newSeg.rightSide.ids = leftIds;
            // Unlike scoreGroup, there is no cap on membership here. Example: closed {60, 64, 67}
            // with 60 and 64 scoring 0.9 and 0.8, and 67 present in the previous frame within 96
            // ms, gives weight 1.7 / 3 ≈ 0.567 and count 0.
            newSeg.rightSide.weight = leftScore / seg.rightSide.closed.size();  // 得分
            newSeg.rightCount = seg.rightSide.closed.size();
            newSeg.rightSide.count = leftCount;

            evenCount = 2;
            // membership holds the total of missing ids left after both neighbors have excused
            // what they can.
            membership += leftCount;
        }

        if ((maskType & 1) != 0 && seg.hasSide(1) && seg.leftSide.closed.size() > 0) {

            HashSet<Integer> exists = new HashSet<>();
            HashSet<Integer> leftIds = new HashSet<>();
            evenCount++;

            double leftScore = 0;
            int rightCount = 0;

            for (int rightId : seg.leftSide.closed) {
                if (frame.ids.contains(rightId) == true) {
                    leftScore += frame.scores.get(rightId);

                    exists.add(rightId);

                    // 删除时间关联帧
                    result.remove(rightId);

                    continue;
                }

                rightCount++;
                leftIds.add(rightId);
            }


            // The same excusing by previous and next frames is applied to the left side's missing
            // ids.
            if (rightCount != 0) {
                do {
                    if (hasPrev == false || leftPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (leftPrev.contains(key) == true) {
                            leftIds.remove(key);
                            rightCount--;
                        }
                    }

                } while (false);
            }

            if (rightCount != 0) {
                do {
                    if (hasNext == false || rightPrev == null) break;

                    HashSet<Integer> tempIds = new HashSet<>(leftIds);
                    for (int key : tempIds) {
                        if (rightPrev.contains(key) == true) {
                            leftIds.remove(key);
                            rightCount--;
                        }
                    }

                } while (false);
            }

            if (newSeg == null) newSeg = new com.zennolia.xsrmservice.score.Intercept();
            newSeg.leftSide = new com.zennolia.xsrmservice.score.Side();
            newSeg.leftSide.weight = leftScore / seg.leftSide.closed.size();
            if (rightCount > 0) newSeg.leftSide.ids = leftIds;
            newSeg.leftCount = seg.leftSide.closed.size();
            newSeg.leftSide.count = rightCount;

            membership += rightCount;
        }

        if (newSeg != null) {
            newSeg.expected = evenCount;

            int penalty = result.size();
            newSeg.penalty = penalty;

            // 修复边缘主键，只有开头和结尾得分较低的时候加分
            if (membership == 0) {
                do {
                    int last = index - 1;

                    com.zennolia.xsrmservice.score.Page page = null;
                    if (last > 0) {
                        if (frames.size() > 1) {
                            page = frames.get(last);
                        }
                    }

                    if (page != null && page.length <= 96L) break;

                    if (newSeg.leftSide != null && newSeg.leftSide.weight < 0.4) {
                        newSeg.leftSide.weight += 0.3;
                    }

                    if (newSeg.rightSide != null && newSeg.rightSide.weight < 0.4) {
                        newSeg.rightSide.weight += 0.3;
                    }

                } while (false);
            }
        }

        return newSeg;
    }

    /**
     * Keeps only segments whose endFrame lies outside the inclusive range [first, last], filters
     * anchors by the same rule, and removes each index in the range from anchorsByIndex and from
     * the tracker. When first > last, nothing is removed anywhere.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> removeRange(List<com.zennolia.xsrmservice.score.Intercept> segments, int first, int last,
                                          com.zennolia.xsrmservice.score.BeatTracker tracker) {
        // 1. 清掉线段本身
        List<com.zennolia.xsrmservice.score.Intercept> result = new ArrayList<>();
        int size = segments.size();
        for (int n = 0; n < size; n++) {
            com.zennolia.xsrmservice.score.Intercept a = segments.get(n);
            int pos = a.endFrame;
            if (pos < first || pos > last) result.add(a);
        }

        // 2. 清掉锁定点

        // --- A) anchors + byIndex 一起删除 ---
        List<com.zennolia.xsrmservice.score.Intercept> copy = new ArrayList<>(anchors);
        anchors.clear();

        size = copy.size();
        for (int n = 0; n < size; n++) {
            com.zennolia.xsrmservice.score.Intercept a = copy.get(n);
            int pos = a.endFrame;
            if (pos < first || pos > last) anchors.add(a);
        }

        // C) tracker
        for (int n = first; n <= last; n++) {
            anchorsByIndex.remove(n);

            tracker.removeEvent(n, true);
        }

        return result;
    }

    /**
     * Builds a path from left by asking findNextNode for the next unvisited track, then makes each
     * found track the new starting point. Stopping relies on findNextNode returning null once
     * nothing unvisited fits. left and right are marked visited first, so neither endpoint is
     * returned.
     */
    protected List<com.zennolia.xsrmservice.score.Track> collectChain(List<com.zennolia.xsrmservice.score.Track> pool,
                                               com.zennolia.xsrmservice.score.Track left, com.zennolia.xsrmservice.score.Track right) {
        List<com.zennolia.xsrmservice.score.Track> result = new ArrayList<>();
        HashSet<com.zennolia.xsrmservice.score.Track> visited = new HashSet<com.zennolia.xsrmservice.score.Track>();

        visited.add(left);      // 首尾段不参与查找
        visited.add(right);

        while (true) {
            com.zennolia.xsrmservice.score.Track seg = findNextNode(pool, left, right, visited);
            if (seg == null) break;

            // 根据规则，逐级添加，然后重新查找合理序列
            seg.lastFrame = 1;

            result.add(seg);

            visited.add(seg);
            left = seg;                 // 现有的终点成为新的起点
        }

        return result;
    }

    /**
     * Returns the input list unchanged when the tracker has fewer than two note positions or
     * grouping produces no ranges. Otherwise it realigns the segments against the ranges built
     * from gap groups.
     */
    protected List<com.zennolia.xsrmservice.score.Intercept> refineCandidates(List<com.zennolia.xsrmservice.score.Intercept> segments,
                                               com.zennolia.xsrmservice.score.BeatTracker tracker) {
        List<Integer> beats = tracker.getNotePositions();
        if (beats.size() < 2) return segments;

        // 按间隔分组后转换成等待区间
        List<com.zennolia.xsrmservice.score.Span> waits = com.zennolia.xsrmservice.tempo.TempoAnalyzer.toRanges(
                com.zennolia.xsrmservice.tempo.TempoAnalyzer.groupBeatsByGap(beats, segments, 20), 4);
        if (waits.size() == 0) return segments;

        return realignSegments(segments, waits, tracker, false);
    }

    /**
     * Builds prefix sums of each segment's spacing cost and scales them into integer slots that
     * end at the truncated total. Example: costs 1.5, 1.5 and 1.2 give sums 1.5, 3.0 and 4.2; last
     * is 4 and average is 1.05; the slots are 1.43 → 2, 2.86 → 3 and 4.0 → 4.
     */
    protected void computeWeights() {
        // 累计每个段落的间距代价
        SparseArray<Double> accum = new SparseArray<>();
        double sum = 0;
        int size = segments2.size();
        for (int index = 0; index < size; index++) {
            // 距离写入当前位置
            com.zennolia.xsrmservice.score.Interval segA = segments2.get(index);
            sum += getSpacingCost(segA, index + 1);
            accum.put(index, sum);
        }

        // --- 事件位置 -> 时间 转换 ---
        int last = (int) sum;
        // Dividing a prefix by sum/last rescales it so the final prefix lands exactly on last.
        double average = sum / last;

        // --- 事件位置 -> 音符/事件 ---
        cumulativeIndex = new SparseArray<>();

        maxIterations = last;

        size = accum.size();
        for (int index = 0; index < size; index++) {
            // The keys are segment indices 0..size-1, so cumulativeIndex maps a segment index to
            // its slot.
            int beat = accum.keyAt(index);

            double init = accum.valueAt(index) / average;
            int value = (int) init;
            // A fractional part above 0.1 rounds up, while one of 0.1 or less truncates down.
            if (init - value > 0.1) value++;        // 关键帧修复

            cumulativeIndex.put(beat, value);                 // time -> event
        }
    }

    /**
     * Chooses a split method from the gap between ids and frames. With rightId-leftId exactly 2,
     * one split point is sought for segment leftId+1; with a larger gap, chainAnchors fills it.
     * Nothing is added when the gap is under 2 or the frame range is shorter than the gap.
     */
    protected void splitRange(int min, int leftId, int max, int rightId, double limit,
                              List<com.zennolia.xsrmservice.score.Intercept> result) {
        int maxSteps = (rightId - leftId);
        int maxLength = (max - min);

        if (maxSteps == 2 && maxLength >= maxSteps) {
            // 候选紧密，找分界点
            com.zennolia.xsrmservice.score.Intercept seg = findSplitPoint(leftId + 1, min, max, 0.5);
            if (seg != null) {
                result.add(seg);
            }
        } else if (maxSteps > 2 && maxLength >= maxSteps) {
            List<com.zennolia.xsrmservice.score.Intercept> center = chainAnchors(min, leftId, max, rightId, limit);
            if (center.size() > 0) {
                result.addAll(center);
            }
        }
    }

}
