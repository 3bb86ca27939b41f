/*
 * Chooses one Chain of Track objects for the frame window [fromFrame, toFrame] from the candidate
 * tracks held in chains. It reorders chains in place, flags contained tracks as merged, and picks
 * leader tracks. For each leader it builds a candidate chain through buildNodeChain,
 * mergeSegmentsFlagged, mergeSegments and refineUntilStable, then ranks the candidates by distinct
 * covered frames, average score and span. The winning chain's gaps and tail are bridged with
 * nearby unmerged tracks, near-duplicates are dropped, and a copy of the result is stored in
 * segments. Track.merged flags persist on the shared Track objects, so later calls see them.
 */
package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.score.Aligner;
import com.zennolia.xsrmservice.score.Chain;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Track;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the planning state that selectChain reads (config, segments2, frames, chains, hints,
 * cursor, active, segmentOrder) and writes (padValue, segments, chain order, merged flags).
 */
public class SegmentPlanner {
    /**
     * Only hostIndex is read, and only when active is set, to locate the seed frame.
     */
    protected Aligner config = null;
    /**
     * Only its size is used: it picks the intercept-count threshold, the last-frame test for extra
     * leaders and the upper clip for tail filling.
     */
    protected List<Interval> segments2 = new ArrayList<>();
    /**
     * Searched for the page holding hostIndex in active mode; its size also caps the tail-fill
     * range.
     */
    protected List<Page> frames = new ArrayList<>();
    /**
     * Sorted and partly reordered in place by selectChain, so its order changes across calls.
     */
    private List<Track> chains = new ArrayList<>();
    /**
     * Receives a copy of the winning chain's tracks, or an empty list when there is no winner.
     */
    private List<Track> segments;
    private List<Integer> hints;
    /**
     * Overwritten with the seed depth each time selectChain runs in active mode.
     */
    private int padValue;
    /**
     * Passed to Track.ByPosition for the leading band order, and used in the height test for extra
     * leaders.
     */
    private int cursor = 0;
    private boolean active;
    /**
     * Orders the seeded pool and each group of bridge tracks before they are appended.
     */
    Comparator<Track> segmentOrder;

    // Picks the best chain of tracks whose intercepts start within [fromFrame, toFrame]. Tracks swallowed
    // by another track are flagged as merged and collected into set; gaps and the tail are filled afterwards.
    private Chain selectChain(int fromFrame, int toFrame, Set<Track> set, int left, int right) {
        // The band loop treats the first track's intercept count as the band size and stops at the
        // first smaller count, so it depends on this sort putting the largest counts first. With
        // counts 5,5,5,3 the band holds three tracks; they are re-sorted by position against
        // cursor and written back into slots 0 to 2, and the fourth keeps its place.
        Collections.sort(this.chains);
        List<Track> tracks = this.chains;
        // Copies the field for the band ordering; the later height test reads this.cursor
        // directly, which holds the same value.
        int cursor = this.cursor;
        int trackCount = tracks.size();

        if (trackCount >= 2) {
            int leadCount = tracks.get(0).intercepts.size();
            List<Track> band = new ArrayList<>();

            for (int index = 0; index < trackCount; index++) {
                Track current = tracks.get(index);
                if (current.intercepts.size() < leadCount) {
                    break;
                }
                band.add(current);
            }

            Collections.sort(band, new Track.ByPosition(cursor));
            int bandSize = band.size();
            for (int offset = 0; offset < bandSize; offset++) {
                // tracks is the same list object as this.chains, so this rewrites the front of
                // chains in place.
                tracks.set(offset, band.get(offset));
            }
        }

        List<Track> chosen = new ArrayList<>();

        // Each unmerged in-window track is compared with every later one. A later track is never
        // re-chosen as a candidate once it is flagged merged.
        for (int startIndex = 0; startIndex < this.chains.size(); startIndex++) {
            Track candidate = this.chains.get(startIndex);
            if (candidate.merged) {
                continue;
            }

            Intercept firstHit = candidate.getFirstIntercept();
            Intercept lastHit = candidate.getLastIntercept();
            int firstStart = firstHit.startFrame;
            int lastStart = lastHit.startFrame;

            // A track is in the window when its first intercept starts at or after fromFrame and
            // its last intercept starts at or before toFrame; end frames are not tested.
            if (firstStart < fromFrame || lastStart > toFrame) {
                continue;
            }

            int firstEnd = firstHit.endFrame;
            // The first in-window, unmerged track seeds the leader list. The startIndex == 0 tests
            // below refer to list position, not to this seeding.
            if (chosen.size() == 0) {
                chosen.add(candidate);
            }

            for (int compareIndex = startIndex + 1; compareIndex < this.chains.size(); compareIndex++) {
                Track other = this.chains.get(compareIndex);
                if (other.merged) {
                    continue;
                }

                Intercept otherFirst = other.getFirstIntercept();
                Intercept otherLast = other.getLastIntercept();
                int otherFirstStart = otherFirst.startFrame;
                int otherLastStart = otherLast.startFrame;

                if (otherFirstStart < fromFrame || otherLastStart > toFrame) {
                    continue;
                }

                int otherFirstEnd = otherFirst.endFrame;
                int candidateHeight = candidate.height;
                // Merge needs both conditions. Height: the candidate lies within [left, right], or
                // lies below left with the other lower still, or above right with the other higher
                // still. Span: the candidate's start range strictly encloses the other's while
                // sharing at most one end. Example: candidate starts 10 and 40, other starts 10
                // and 30, so it merges when the heights allow; identical ranges never merge.
                boolean shouldMerge = ((candidateHeight >= left && candidateHeight <= right) ||
                        (candidateHeight < left && other.height < candidateHeight) ||
                        (candidateHeight > right && other.height > candidateHeight)) &&
                        ((firstStart == otherFirstStart && lastStart > otherLastStart) ||
                                (firstStart < otherFirstStart && lastStart == otherLastStart) ||
                                (firstStart < otherFirstStart && lastStart > otherLastStart));

                // Only the track at index 0 gathers parallel leaders: a later track with exactly
                // the same first and last start frames that was not merged becomes another leader.
                if (!shouldMerge && startIndex == 0 && firstStart == otherFirstStart &&
                        lastStart == otherLastStart) {
                    chosen.add(other);
                }

                if (shouldMerge) {
                    other.merged = true;
                    set.add(other);
                    // Steps back so the same index is visited again; the track is now merged, so
                    // that extra pass skips it at once.
                    compareIndex--;
                } else if (startIndex == 0 && other.intercepts.size() == candidate.intercepts.size()) {
                    if (otherFirstEnd == firstEnd) {
                        chosen.add(other);
                    }
                }
            }
        }

        // Keeps the reordered chains order, so unmerged[0] is the first surviving track of the
        // leading band.
        List<Track> unmerged = new ArrayList<>();
        int totalChains = this.chains.size();
        for (int index = 0; index < totalChains; index++) {
            Track keep = this.chains.get(index);
            if (!keep.merged) {
                unmerged.add(keep);
            }
        }

        int unmergedCount = unmerged.size();
        // This starting value is always replaced by the segment-count rule before it is read.
        int upperBound = 2;
        if (unmergedCount > 1) {
            Track leadTrack = unmerged.get(0);
            int leadSize = leadTrack.intercepts.size();
            // The lead's mean score per intercept is the bar that an edge track must beat to join
            // the leaders.
            double leadAverage = (double) leadTrack.getScore() / leadSize;

            for (int index = 1; index < unmergedCount; index++) {
                Track middle = unmerged.get(index);
                if (chosen.contains(middle)) {
                    continue;
                }
                // Only tracks whose height is the negative of cursor qualify; with cursor 3 the
                // height must be -3.
                if (middle.height + this.cursor != 0) {
                    continue;
                }
                // The track must touch an edge: its first intercept ends at frame 0, or its last
                // ends at the final segment index. The first such track with a higher mean than
                // the lead is added, and the search stops.
                if (middle.getFirstIntercept().endFrame == 0 ||
                        middle.getLastIntercept().endFrame == this.segments2.size() - 1) {
                    double middleAverage = (double) middle.getScore() / middle.intercepts.size();
                    if (middleAverage > leadAverage) {
                        chosen.add(middle);
                        break;
                    }
                }
            }

            int leadIntercepts = leadTrack.intercepts.size();
            // Only leads with more than three intercepts look for distant tall tracks. Integer
            // halving sets the bar: a lead of 7 intercepts admits tracks with 3 or more. The lead
            // itself passes, so it sits at tallTracks[0] and the loop starts at 1.
            if (leadIntercepts > 3) {
                List<Track> tallTracks = new ArrayList<>();
                int halfThreshold = leadIntercepts / 2;

                for (int index = 0; index < unmergedCount; index++) {
                    Track candidate = unmerged.get(index);
                    if (candidate.intercepts.size() >= halfThreshold) {
                        tallTracks.add(candidate);
                    }
                }

                // Tracks more than 8 outside the current band become leaders, and each addition
                // moves that edge. Lead height 20 gives 12..28; a track at 10 is added and the low
                // edge becomes 2.
                int upperBand = leadTrack.height + 8;
                int lowerBand = leadTrack.height - 8;
                int tallSize = tallTracks.size();

                for (int index = 1; index < tallSize; index++) {
                    Track tall = tallTracks.get(index);
                    if (chosen.contains(tall)) {
                        continue;
                    }
                    if (tall.height < lowerBand) {
                        chosen.add(tall);
                        lowerBand = tall.height - 8;
                    }
                    if (tall.height > upperBand) {
                        chosen.add(tall);
                        upperBand = tall.height + 8;
                    }
                }
            }
        }

        List<Chain> candidates = new ArrayList<>();
        Chain winner = null;

        // With no unmerged tracks, winner stays null, segments becomes empty and null is returned.
        if (unmerged.size() != 0) {
            List<Track> pool = new ArrayList<>();
            // Active mode skips leader chaining, gap filling and cleanup. It returns right away,
            // before segments is assigned.
            if (this.active) {
                pool.clear();
                int seedId = this.config.hostIndex;
                int seedDepth = 0;
                int depthLimit = this.frames.size();

                // The seed depth is the negative index of the first page whose ids contain
                // hostIndex: found at frame 3 gives -3. It stays 0 when no page matches.
                for (int frameIndex = 0; frameIndex < depthLimit; frameIndex++) {
                    Page page = this.frames.get(frameIndex);
                    if (page.ids.contains(seedId)) {
                        seedDepth = -frameIndex;
                        break;
                    }
                }

                this.padValue = seedDepth;
                int poolLimit = unmerged.size();

                for (int poolIndex = 0; poolIndex < poolLimit; poolIndex++) {
                    Track candidate = unmerged.get(poolIndex);
                    if (candidate.height == seedDepth) {
                        pool.add(candidate);
                    }
                }

                pool.sort(this.segmentOrder);
                Chain seeded = new Chain();
                seeded.tracks.addAll(pool);
                return seeded;
            }

            // A track needs more intercepts than this bound. It is 3 for 10 or more segments, 2
            // for 8 to 9, 1 for 6 to 7 and 0 below 6. With 9 segments a track needs at least 3
            // intercepts.
            int segmentCount = this.segments2.size();
            if (segmentCount >= 10) {
                upperBound = 3;
            } else if (segmentCount >= 8) {
                upperBound = 2;
            } else if (segmentCount >= 6) {
                upperBound = 1;
            } else {
                upperBound = 0;
            }

            List<Track> backup = new ArrayList<>();

            // With hints present, tracks must also have firstFrame above 0. backup collects those
            // tracks whatever their intercept count.
            if (this.hints == null) {
                for (int index = 0; index < unmerged.size(); index++) {
                    Track keep = unmerged.get(index);
                    if (keep.intercepts.size() > upperBound) {
                        pool.add(keep);
                    }
                }
            } else {
                for (int index = 0; index < unmerged.size(); index++) {
                    Track keep = unmerged.get(index);
                    if (keep.firstFrame > 0 && keep.intercepts.size() > upperBound) {
                        pool.add(keep);
                    }
                    if (keep.firstFrame > 0) {
                        backup.add(keep);
                    }
                }
            }

            // An empty pool falls back to the unmerged list itself, not a copy. The identity test
            // further down relies on that aliasing to skip the duplicate build.
            if (pool.size() == 0) {
                pool = unmerged;
            }
            if (backup.size() == 0) {
                backup = pool;
            }

            int leaderCount = chosen.size();
            // A leader may have been flagged merged after it was chosen, by a later candidate in
            // the first loop, so such leaders are skipped. The four stages run in this fixed
            // order, each taking the previous stage's chain.
            for (int index = 0; index < leaderCount; index++) {
                Track leader = chosen.get(index);
                if (leader.merged) {
                    continue;
                }
                Chain raw = this.buildNodeChain(pool, leader, fromFrame, toFrame);
                raw = this.mergeSegmentsFlagged(pool, raw, false);
                raw = this.mergeSegments(pool, raw);
                raw = this.refineUntilStable(raw, backup, unmerged);
                candidates.add(raw);

                // When the pool was filtered, a second candidate built from all unmerged tracks
                // competes too, with unmerged also used as its refine backup.
                if (pool != unmerged) {
                    Chain alt = this.buildNodeChain(unmerged, leader, fromFrame, toFrame);
                    alt = this.mergeSegmentsFlagged(unmerged, alt, false);
                    alt = this.mergeSegments(unmerged, alt);
                    alt = this.refineUntilStable(alt, unmerged, unmerged);
                    candidates.add(alt);
                }
            }

            int bestCount = 0;
            double bestAverage = 0;
            int bestSpan = 0;
            int candidateCount = candidates.size();

            for (int index = 0; index < candidateCount; index++) {
                Chain current = candidates.get(index);

                // Count distinct end frames covered by the chain, skipping excluded intercepts
                Set<Integer> coveredFrames = new HashSet<>();
                Iterator<Track> iterator = current.tracks.iterator();
                int coveredCount = 0;
                while (iterator.hasNext()) {
                    for (Intercept hit : iterator.next().intercepts) {
                        if (!coveredFrames.contains(hit.endFrame) && !hit.isExcluded()) {
                            coveredCount++;
                            coveredFrames.add(hit.endFrame);
                        }
                    }
                }

                // Ranking: more distinct covered end frames wins. Ties go to the higher
                // totalScore/length, and then to the larger span. Comparisons are strict, so on a
                // full tie the earlier candidate stays. Example: A and B both cover 12 frames with
                // averages 5.0 and 5.5, so B wins.
                if (coveredCount > bestCount) {
                    bestCount = coveredCount;
                    bestAverage = (double) current.totalScore / current.length;
                    bestSpan = current.getSpan();
                    winner = current;
                } else if (coveredCount == bestCount) {
                    double sample = (double) current.totalScore / current.length;
                    if (sample > bestAverage) {
                        bestAverage = sample;
                        bestSpan = current.getSpan();
                        winner = current;
                    } else if (sample == bestAverage) {
                        int localSpan = current.getSpan();
                        if (localSpan > bestSpan) {
                            bestAverage = sample;
                            bestSpan = localSpan;
                            winner = current;
                        }
                    }
                }
            }
        }

        if (winner != null) {
            List<Track> finalTracks = new ArrayList<>(winner.tracks);
            List<Track> seedLeft = new ArrayList<>();
            List<Track> seedRight = new ArrayList<>();
            List<Track> seedTracks = new ArrayList<>(finalTracks);
            // The sweep appends only the first track of each adjacent pair, so the last track is
            // held aside and appended after all bridges.
            Track lastTrack = finalTracks.get(finalTracks.size() - 1);
            finalTracks.clear();

            int scanIndex = seedTracks.size() - 1;
            for (int sweep = 0; sweep < scanIndex; sweep++) {
                Track anchorA = seedTracks.get(sweep);
                finalTracks.add(anchorA);

                Track anchorB = seedTracks.get(sweep + 1);
                // Tracks at the same height need no bridge, and neither do pairs whose end frames
                // are adjacent or overlapping.
                if (anchorA.height == anchorB.height) {
                    continue;
                }

                int endA = anchorA.getLastIntercept().endFrame;
                int endB = anchorB.getFirstIntercept().endFrame;
                int startA = anchorA.getLastIntercept().startFrame;
                int startB = anchorB.getFirstIntercept().startFrame;

                if (endB <= endA + 1) {
                    continue;
                }

                // The bridge band spans both heights widened by 4: heights 16 and 10 give 6..20.
                int minHeight = anchorA.height;
                int maxHeight = anchorB.height;
                if (maxHeight < minHeight) {
                    int swapTemp = minHeight;
                    minHeight = maxHeight;
                    maxHeight = swapTemp;
                }
                minHeight -= 4;
                maxHeight += 4;

                seedLeft.clear();
                seedRight.clear();
                int bandLimit = unmerged.size();

                for (int bandIndex = 0; bandIndex < bandLimit; bandIndex++) {
                    Track bandTrack = unmerged.get(bandIndex);
                    Intercept seedFirst = bandTrack.getFirstIntercept();
                    int seedEnd = seedFirst.endFrame;
                    int seedHeight = bandTrack.height;

                    if (seedHeight < minHeight || seedHeight > maxHeight) {
                        continue;
                    }
                    // A bridge track's first intercept must end strictly between the two anchors'
                    // end frames.
                    if (seedEnd <= endA || seedEnd >= endB) {
                        continue;
                    }

                    // Tracks at anchorA's height go into seedLeft and all others into seedRight;
                    // the left-then-right order puts same-height bridges first.
                    if (seedHeight == anchorA.height) {
                        seedLeft.add(bandTrack);
                    } else {
                        seedRight.add(bandTrack);
                    }
                }

                seedLeft.sort(this.segmentOrder);
                seedRight.sort(this.segmentOrder);

                Track lastAdded = null;
                int sideSize = seedLeft.size();

                for (int sideIndex = 0; sideIndex < sideSize; sideIndex++) {
                    Track sideTrack = seedLeft.get(sideIndex);
                    int sideEnd = sideTrack.getFirstIntercept().endFrame;
                    int sideStart = sideTrack.getFirstIntercept().startFrame;

                    // endA and startA advance with each accepted bridge, so later bridges must
                    // begin after it. The start must also stay within [startA, startB].
                    if (sideEnd <= endA || sideStart < startA || sideStart > startB) {
                        continue;
                    }

                    boolean allow = true;
                    if (lastAdded != null) {
                        Intercept lastSeed = lastAdded.getLastIntercept();
                        Intercept currentSeed = sideTrack.getLastIntercept();
                        // A bridge is accepted only when its last intercept ends later, or starts
                        // later, than the previously added bridge's last intercept.
                        allow = currentSeed.endFrame > lastSeed.endFrame ||
                                currentSeed.startFrame > lastSeed.startFrame;
                    }

                    if (allow) {
                        finalTracks.add(sideTrack);
                        lastAdded = sideTrack;
                        endA = sideEnd;
                        startA = sideStart;
                    }
                }

                int sameSize = seedRight.size();
                for (int sameIndex = 0; sameIndex < sameSize; sameIndex++) {
                    Track sameTrack = seedRight.get(sameIndex);
                    int sameEnd = sameTrack.getFirstIntercept().endFrame;
                    int sameStart = sameTrack.getFirstIntercept().startFrame;

                    if (sameEnd <= endA || sameStart < startA || sameStart > startB) {
                        continue;
                    }

                    boolean allow = true;
                    if (lastAdded != null) {
                        Intercept lastSeed = lastAdded.getLastIntercept();
                        Intercept currentSeed = sameTrack.getLastIntercept();
                        allow = currentSeed.endFrame > lastSeed.endFrame ||
                                currentSeed.startFrame > lastSeed.startFrame;
                    }

                    if (allow) {
                        finalTracks.add(sameTrack);
                        lastAdded = sameTrack;
                        endA = sameEnd;
                        startA = sameStart;
                    }
                }
            }

            finalTracks.add(lastTrack);

            // The upper clip is the smaller of the last segment index and the last frame index.
            // With 20 segments and 18 frames it is 17, so a chain ending before frame 17 gets tail
            // filling.
            int lastFrame = finalTracks.get(finalTracks.size() - 1).getLastIntercept().endFrame;
            int clipUpper = this.segments2.size() - 1;
            if (this.frames.size() - 1 < clipUpper) {
                clipUpper = this.frames.size() - 1;
            }

            if (lastFrame < clipUpper) {
                seedLeft = new ArrayList<>();
                seedRight = new ArrayList<>();
                Track tailTrack = finalTracks.get(finalTracks.size() - 1);
                int tailStart = tailTrack.getLastIntercept().startFrame;
                int frameCount = this.frames.size();
                int tailEnd = tailTrack.getLastIntercept().endFrame;
                // clipUpper never exceeds frameCount - 1, so this always yields clipUpper + 1.
                int tailLimit = frameCount >= clipUpper + 1 ? clipUpper + 1 : frameCount;

                if (tailLimit > tailEnd + 1) {
                    int tailHeight = tailTrack.height;
                    // Tail candidates must lie within 4 of the tail track's height and have a
                    // first intercept ending after tailEnd and before tailLimit.
                    int tailLow = tailHeight - 4;
                    int tailHigh = tailHeight + 4;

                    seedLeft.clear();
                    seedRight.clear();
                    int bandLimit = unmerged.size();

                    for (int bandIndex = 0; bandIndex < bandLimit; bandIndex++) {
                        Track bandTrack = unmerged.get(bandIndex);
                        Intercept seedFirst = bandTrack.getFirstIntercept();
                        int seedEnd = seedFirst.endFrame;
                        int seedHeight = bandTrack.height;

                        if (seedHeight < tailLow || seedHeight > tailHigh) {
                            continue;
                        }
                        if (seedEnd <= tailEnd || seedEnd >= tailLimit) {
                            continue;
                        }

                        if (seedHeight == tailTrack.height) {
                            seedLeft.add(bandTrack);
                        } else {
                            seedRight.add(bandTrack);
                        }
                    }

                    seedLeft.sort(this.segmentOrder);
                    seedRight.sort(this.segmentOrder);

                    int tailSize = seedLeft.size();
                    for (int tailIndex = 0; tailIndex < tailSize; tailIndex++) {
                        Track tailCandidate = seedLeft.get(tailIndex);
                        int tailCandidateEnd = tailCandidate.getFirstIntercept().endFrame;
                        int tailCandidateStart = tailCandidate.getFirstIntercept().startFrame;

                        // tailEnd and tailStart advance with each added track, so tail tracks are
                        // appended in forward order. Unlike the gap fill, there is no comparison
                        // with the previous addition's last intercept.
                        if (tailCandidateEnd <= tailEnd || tailCandidateStart < tailStart ||
                                tailCandidateStart > frameCount) {
                            continue;
                        }

                        finalTracks.add(tailCandidate);
                        tailEnd = tailCandidateEnd;
                        tailStart = tailCandidateStart;
                    }

                    int tailSameSize = seedRight.size();
                    for (int tailSameIndex = 0; tailSameIndex < tailSameSize; tailSameIndex++) {
                        Track tailSameCandidate = seedRight.get(tailSameIndex);
                        int tailSameEnd = tailSameCandidate.getFirstIntercept().endFrame;
                        int tailSameStart = tailSameCandidate.getFirstIntercept().startFrame;

                        if (tailSameEnd <= tailEnd || tailSameStart < tailStart ||
                                tailSameStart > frameCount) {
                            continue;
                        }

                        finalTracks.add(tailSameCandidate);
                        tailEnd = tailSameEnd;
                        tailStart = tailSameStart;
                    }
                }
            }

            // Cleanup walks a snapshot and sets merged flags on the shared tracks, so a track
            // dropped here is skipped when its own turn comes and is filtered out below.
            List<Track> cleanup = new ArrayList<>(finalTracks);
            int cleanupSize = cleanup.size();
            for (int cleanupIndex = 0; cleanupIndex < cleanupSize; cleanupIndex++) {
                Track cleanCurrent = cleanup.get(cleanupIndex);
                if (cleanCurrent.merged) {
                    continue;
                }

                Track cleanNext = null;
                if (cleanupIndex + 1 < cleanupSize) {
                    cleanNext = cleanup.get(cleanupIndex + 1);

                    // Two neighbours with identical first and last start frames: the one with the
                    // lower average value is dropped, and on a tie the current track stays.
                    if (cleanCurrent.getFirstIntercept().startFrame == cleanNext.getFirstIntercept().startFrame &&
                            cleanCurrent.getLastIntercept().startFrame == cleanNext.getLastIntercept().startFrame) {
                        if (cleanCurrent.getAverageValue() >= cleanNext.getAverageValue()) {
                            cleanNext.merged = true;
                        } else {
                            cleanCurrent.merged = true;
                        }
                    }

                    // A next track whose end-frame range lies strictly inside the current one's is
                    // dropped when the current track has the higher average.
                    if (cleanCurrent.getFirstIntercept().endFrame < cleanNext.getFirstIntercept().endFrame &&
                            cleanCurrent.getLastIntercept().endFrame > cleanNext.getLastIntercept().endFrame &&
                            cleanCurrent.getAverageValue() > cleanNext.getAverageValue()) {
                        cleanNext.merged = true;
                    }
                }

                // In a triple A, B, C where A and C share a height and C's first intercept ends
                // fewer than 4 frames after A's last, B is dropped: A ending at 10 and C at 13
                // gives a gap of 3. cleanNext is set here because index + 2 < size implies index +
                // 1 < size.
                if (cleanupIndex + 2 < cleanupSize) {
                    Track cleanFurther = cleanup.get(cleanupIndex + 2);
                    if (!cleanCurrent.merged && !cleanNext.merged &&
                            cleanCurrent.height == cleanFurther.height) {
                        Intercept currentTerminal = cleanCurrent.getLastIntercept();
                        Intercept futureInitial = cleanFurther.getFirstIntercept();
                        int gapFrames = futureInitial.endFrame - currentTerminal.endFrame;
                        if (gapFrames < 4) {
                            cleanNext.merged = true;
                        }
                    }
                }
            }

            finalTracks.clear();
            for (int finalIndex = 0; finalIndex < cleanupSize; finalIndex++) {
                Track finalCandidate = cleanup.get(finalIndex);
                if (!finalCandidate.merged) {
                    finalTracks.add(finalCandidate);
                }
            }

            // The winning Chain object is changed in place, so the returned chain and segments
            // hold the same filtered tracks.
            winner.tracks.clear();
            winner.tracks.addAll(finalTracks);
        }

        // segments gets its own list, so later edits to the returned chain's track list do not
        // change it.
        this.segments = winner != null ? new ArrayList<>(winner.tracks) : new ArrayList<>();
        return winner;
    }
}
