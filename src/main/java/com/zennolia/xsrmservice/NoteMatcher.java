/*
 * Tracks a live performance against a score split into numbered tracks. Each frame passed to
 * addFrame is stored in history and then matched, either by the fixed fallback track or by
 * matchFrame. matchFrame feeds the frame to the selected track; when no track is selected, or the
 * selected one drifts, it calls selectCandidate to pick the best track in the current window, and
 * resetWindow then rebuilds the window and notifies the UI. Separately, an anchor (anchorIndex,
 * anchorPosition) steps through the expected notes and serves as the recovery point after repeated
 * failures. setIndices sets the window from outside and marks the selection for re-checking on the
 * next frame.
 */
package com.zennolia.xsrmservice;

import android.util.SparseArray;

import com.zennolia.xsrmservice.score.GenerationState;
import com.zennolia.xsrmservice.score.Intercept;
import com.zennolia.xsrmservice.score.Interval;
import com.zennolia.xsrmservice.score.Page;
import com.zennolia.xsrmservice.score.Track;
import com.zennolia.xsrmservice.pitch2.CodeTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 乐谱匹配器，内部管理多个NoteTrack，动态展开和收缩匹配范围
 */
public class NoteMatcher {
    // 内部管理的所有NoteTrack，索引和轨不一定相符
    protected SparseArray<NoteTrack> slots = new SparseArray<>();
    // 所有加入匹配器的帧
    private List<Page> history = new ArrayList<>();
    // 匹配范围，非用户操作的索引都不可超过该范围
    protected int firstIndex = 0;
    /**
     * Starts below firstIndex, so the range is empty until it is set; resetWindow and
     * isAtLastIndex both compare against it.
     */
    protected int lastIndex = -1;
    // 当前处于匹配中的索引
    protected List<Integer> currentIndices = new ArrayList<>();
    // 当前选定的索引
    protected int selectedIndex = -1;
    // 连续无效次数
    protected int failCount;
    // 连续无法定位的次数，达到3次时取消选择
    private int stallCount;
    // 选定索引变化时通知的监听器
    public Listener listener;
    // 匹配范围由外部设置后需要重新核对选择
    protected boolean pendingRefresh;
    // 展开的轨道数
    private int windowSize = 2;

    // 连续未命中期望音符的次数
    protected int successCount;

    // 期望匹配的当前轨
    protected int anchorIndex;
    // 期望匹配的当前轨中的位置
    protected int anchorPosition;
    // 当前位置期望出现的音符
    protected Set<Integer> expectedIds;
    // 下一位置期望出现的音符
    protected Set<Integer> secondaryIds;
    // 设置后所有帧只由该轨匹配
    protected NoteTrack fallback;
    // 选定轨中的当前匹配位置
    protected int position;

    public NoteMatcher() {
        new CodeTable();
        // Neither anchor field points into a track until matchFrame copies the selected position
        // into them.
        anchorIndex = -1;
        anchorPosition = -1;
        expectedIds = new HashSet<>();
    }

    /** 以选定索引为起点重置当前窗口，并通知监听器
     * @param frame
     */
    protected void resetWindow(Page frame) {
        // Tracks after the selected one are reset only while the selected track is still in
        // progress, so they start fresh when matching moves on; tracks before it keep their state.
        final NoteTrack selectedTrack = slots.get(selectedIndex);
        if (selectedTrack != null && !selectedTrack.isFinished()) {
            final int size = currentIndices.size();
            for (int i = 0; i < size; i++) {
                int n = currentIndices.get(i);
                if (n != selectedIndex) {
                    final NoteTrack track = slots.get(n);
                    // 选定轨之后的轨复位
                    if (track != null && n > selectedIndex) {
                        track.reset();
                    }
                }
            }
        }

        // The window spans windowSize indices starting at the selection, but it is shifted back so
        // that it ends at lastIndex; e.g. selectedIndex 5, windowSize 2 and lastIndex 5 give 4..5.
        int start = selectedIndex;
        int last = start + windowSize - 1;
        if (last > lastIndex) {
            start = lastIndex + 1 - windowSize;
            last = lastIndex;
        }
        currentIndices.clear();
        for (int i = start; i <= last; i++) {
            currentIndices.add(i);
        }

        // The window now matches the selection, so the containment check in matchFrame is no
        // longer needed.
        pendingRefresh = false;

        if (listener != null) {
        	// The listener is cast to ControllerListener; the UI is given the old and new key, and
        	// lastKey is updated so that the next call reports this index as the previous
        	// position.
        	final ControllerListener l = (ControllerListener)listener;
        	final Controller cont = l.controller;
            final PracticeListener listener = cont.uiListener;
            if (listener != null) {
                listener.onPositionChanged(cont.lastKey, selectedIndex);
                cont.lastKey = selectedIndex;
            }
        }
    }

    /** 喂入一帧数据
     * @param frame
     * @param frameCount
     * @return 选定轨是否定位成功
     */
    protected boolean matchFrame(Page frame, int frameCount) {
        boolean hit = false;
        if (selectedIndex != -1) {
            final NoteTrack selected = slots.get(selectedIndex);
            if (selected != null) {
                // The state from this match is passed to selectCandidate, which reuses it instead
                // of matching again.
                final GenerationState state = selected.match(frame, frameCount);
                if (selected.isFinished()) {
                    // Once the selected track has finished, the next track is fed the same frame
                    // so that it is already primed when the window moves on.
                    int n = selectedIndex + 1;
                    if (n <= lastIndex) {
                        // 预测一下下一条轨
                        final NoteTrack nextTrack = slots.get(n);
                        if (nextTrack != null) {
                            nextTrack.match(frame, frameCount);
                        }
                    }
                }

                final int pos2 = selected.trackPosition();
                if (pos2 != -1) {
                    // 位置明显回退时尝试重新选轨
                    boolean traced = false;
                    // A drop of more than three positions, e.g. from 10 to 6, suggests a repeat.
                    // Only then, and only if the track has finished, is a new track sought from
                    // the precomputed state; on success the position restarts at 0.
                    if (pos2 < position - 3) {
                        traced = true;
                    }
                    position = pos2;
                    stallCount = 0;
                    if (traced && selected.isFinished() && selectCandidate(frame, frameCount, true, state)) {
                        position = 0;
                    }
                    failCount = 0;
                    hit = true;
                } else {
                    // 停顿次数超过限制，则复位为无匹配轨状态
                    if (!isAtLastIndex() && ++stallCount == 3) {
                        setSelectedIndex(-1);
                        stallCount = 0;
                    }
                    failCount++;
                    hit = false;
                }

                // 再次比较当前窗口是否包含选定轨道
                if (pendingRefresh) {
                    final int selectedNow = selectedIndex;
                    // The window's last entry is skipped unless it equals lastIndex, so a
                    // selection on the trailing edge counts as outside; e.g. window 4,5,6 with
                    // lastIndex 9 checks only 4 and 5.
                    int last = currentIndices.size();
                    if (currentIndices.get(last - 1) < lastIndex) {
                        last--;
                    }
                    boolean contains = false;
                    for (int i = 0; i < last; i++) {
                        if (currentIndices.get(i) == selectedNow) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains && !isAtLastIndex()) {
                        selectCandidate(frame, frameCount, false, null);
                        if (selectedIndex == -1) {
                            failCount++;
                        } else {
                            failCount = 0;
                        }
                    }
                }
            } else {
                failCount++;
            }
        } else {
            // With no selection, every frame tries to pick a track from the window.
            selectCandidate(frame, frameCount, false, null);
            if (selectedIndex != -1) {
                failCount = 0;
            } else {
                failCount++;
            }
        }

		// Notes heard in this frame are ticked off the expected set; when the set empties, the
		// anchor moves to the next interval.
		expectedIds.removeAll(frame.ids);
		if (expectedIds.size() == 0) {
			successCount = 0;
			advanceAnchor();
		} else {
			// successCount counts consecutive frames that left expected notes unheard.
			successCount++;
            if (successCount > 0 && secondaryIds != null) {
                // If the following interval's notes have all appeared instead, the current
                // interval is treated as skipped: the extra increment plus advanceAnchor moves the
                // anchor two positions.
                secondaryIds.removeAll(frame.ids);
                if (secondaryIds.size() == 0) {
                    successCount = 0;
                    anchorPosition++;
                    advanceAnchor();
                }
            }
		}

		// After more than three failed frames, and only while the anchor was just satisfied,
		// matching falls back to the anchor. Its track becomes selected with the position one
		// before the expected interval, and the window is rebuilt around it. Before an anchor
		// is set there is nothing to fall back to, and the window stays.
		if (failCount > 3 && successCount < 1 && anchorIndex != -1) {
			setSelectedIndex(anchorIndex);
            position = anchorPosition - 1;
			resetWindow(frame);
			failCount = 0;
            hit = true;
		}

		// When the selected track keeps locating but the anchor has gone unmet for more than three
		// frames, the anchor is moved to the interval after the selected position.
		if (successCount > 3 && failCount < 1) {
            if (selectedIndex != -1 && position != -1) {
                anchorIndex = selectedIndex;
                anchorPosition = position + 1;
                refreshExpected();
                successCount = 0;
            }
		}
        return hit;
    }

    /** 在当前窗口中选出最有可能的音轨并设为选定索引
     * @return 是否选定了音轨
     */
    public boolean selectCandidate(Page frame, int frameCount, boolean asFrame, GenerationState preMatch) {
        // 选出最少重复3次的音轨以及其中最高分值
        int bestSeg = 0, minScore = 0;
        boolean valid = false;
        // When asFrame is false, each windowed track is matched against the frame here; when true,
        // the caller's preMatch result is used instead and no track is matched again.
        List<NoteTrack> track_set = new ArrayList<>();
        List<Track> trackList = new ArrayList<>();
        int size = currentIndices.size();
        for (int i = 0; i < size; i++) {
            int n = currentIndices.get(i);
            final NoteTrack track = slots.get(n);
            if (track != null) {
                track_set.add(track);
                Track track1;
                if (!asFrame) {
                    track1 = track.match(frame, frameCount).track;
                    if (track1 == null) {
                        continue;
                    }
                } else {
                    if (preMatch == null) {
                        continue;
                    }
                    track1 = preMatch.track;
                    if (track1 == null) {
                        continue;
                    }
                }
                trackList.add(track1);
            }
        }
        size = track_set.size();
        for (int i = 0; i < size; i++) {
            NoteTrack track = track_set.get(i);
            // With asFrame, only tracks whose candidate covers the frame, measured from the
            // track's frameOffset, are considered.
            if (track.track != null && (!asFrame || track.track.coversFrame(frameCount - track.frameOffset))) {
				Intercept segment1 = track.track.getFirstIntercept();
				int index = track.indexFor(segment1);
                if (segment1 != null) {
                    int n = track.hitCountAt(index);
                    // A candidate needs at least three hits at its first intercept; more hits win,
                    // and equal hit counts are decided by the higher score.
                    if (n >= 3) {
                        if (n > bestSeg) {
                            // 取重复次数最多的音轨
                            minScore = track.scoreAt(index);
                            bestSeg = n;
                            valid = true;
                        } else if (n == bestSeg) {
                            n = track.scoreAt(index);
                            if (n > minScore) {
                                // 重复次数相同时取得分最高的音轨
                                minScore = n;
                                valid = true;
                            }
                        }
                    }
                }
            }
        }
        // The required average score falls by 5 for each hit above three: with 3 hits the average
        // must reach 60, with 5 hits it must reach 50, so 5 hits scoring 240 (average 48) are
        // rejected.
        if (!valid) {
        	// 没有找到重复3次以上的音轨
            return false;
        } else if ((double) minScore / bestSeg < 60 - (bestSeg - 3) * 5) {
        	// 平均分值不足
        	return false;
        } else {
            // Each track may replace its candidate through selectTrack. The best hit count and
            // score are raised to the highest values among the replacements, so the filter below
            // keeps only tracks that reach both.
            size = track_set.size();
            for (int j = 0; j < size; j++) {
                NoteTrack track = track_set.get(j);
                Track track2 = track.selectTrack(bestSeg, minScore, frameCount, asFrame);
                if (track2 != null) {
                    track.track = track2;
                    Intercept seg3 = track.track.getFirstIntercept();
                    int n1 = track.indexFor(seg3);
                    int size2 = track.hitCountAt(n1);
                    if (size2 > bestSeg) {
                        bestSeg = size2;
                    }
                    size2 = track.scoreAt(n1);
                    if (size2 > minScore) {
                        minScore = size2;
                    }
                }
            }

            // 筛选达到最高重复次数和分值的音轨
            List<NoteTrack> tracks = new ArrayList<>();
            // size still holds the count of track_set here.
            for (int i = 0; i < size; i++) {
                final NoteTrack track = track_set.get(i);
                if (track.track == null || (asFrame && !track.track.coversFrame(frameCount - track.frameOffset))) {
                    continue;
                }
                final Intercept seg3 = track.track.getFirstIntercept();
                int n2 = track.indexFor(seg3);
                if (track.hitCountAt(n2) < bestSeg || track.scoreAt(n2) < minScore) {
                    continue;
                }
                tracks.add(track);
            }
            size = tracks.size();
            if (size > 0) {
                if (size != 1) {
                    // With several qualifying tracks and an existing selection, the scan walks the
                    // qualifying tracks and picks the first noteIndex above the selection, or else
                    // the last one reached.
                    if (selectedIndex != -1) {
                        int n = -1;
                        for (int i = 0; i < size; i++) {
                            n = tracks.get(i).noteIndex;
                            if (n > selectedIndex) {
                                break;
                            }
                        }
                        setSelectedIndex(n);
                    } else {
						setSelectedIndex(tracks.get(0).noteIndex);
					}
                } else {
                    setSelectedIndex(tracks.get(0).noteIndex);
                }
                valid = true;
            } else {
                valid = false;
            }
        }

        // resetWindow runs only after a selection was made; it rebuilds the window and notifies
        // the UI.
        if (valid) {
            resetWindow(frame);
        }
        return valid;
    }

    /** 判断选定轨在偏移后是否已接近末尾
     * @param offset 位置偏移
     * @return 是否接近末尾
     */
    public boolean isNearEnd(int offset) {
        // The last track never reports near-end. Otherwise, e.g., 10 intervals, position 7 and
        // offset 2 give 9 >= 9, which returns true.
        if (selectedIndex == -1 || selectedIndex >= lastIndex) {
            return false;
        } else {
            NoteTrack track = slots.get(selectedIndex);
            if (track != null && position + offset >= track.intervals.size() - 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /** 计算每一帧的偏移量，未设置的帧沿用前一帧的值
     * @param delay 延迟帧数
     * @return 每帧的偏移量
     */
    public List<Integer> computeOffsets(int delay) {
        // The list holds one entry per stored frame plus three extra, all starting at 0.
        List<Integer> animation = new ArrayList<>();
        int frameCount = history.size();
        for (int i = 0; i < frameCount + 3; i++) {
            animation.add(0);
        }
		for (int i = 0, noteCount = slots.size(); i < noteCount; i++) {
            final NoteTrack noteTrack = slots.valueAt(i);
            Track track;
            track = noteTrack.track;
            // Only tracks with more than three intercepts contribute, and only when their offset
            // minus delay still falls within their intervals.
            if (track != null && track.intercepts.size() > 3 && noteTrack.frameOffset - delay < noteTrack.startIndex + noteTrack.intervals.size()) {
                int frameCount2 = noteTrack.frameOffset;
                int start = noteTrack.startIndex;
                Track track2 = noteTrack.track;
                for (int ic = 0, f = track2.intercepts.size(); ic < f; ic++) {
					Intercept set = track2.intercepts.get(ic);
					// Each intercept writes, at its absolute start frame, the distance to its end
					// shifted by startIndex. A value replaces the entry only when it is smaller,
					// so the lowest value wins and a positive value never overwrites the initial
					// 0.
					int n = set.startFrame + frameCount2;
                    int dist = set.endFrame + start - n;
                    if (n < animation.size() && dist < animation.get(n)) {
                        animation.set(n, dist);
                    }
                }
            }
            for (int j = 0, size = noteTrack.markers.size(); j < size; j++) {
                NoteTrack.Marker marker = noteTrack.markers.get(j);
                // Markers are applied by the track itself when their frame minus delay is within
                // the track's intervals.
                if (marker.frame - delay < noteTrack.intervals.size()) {
                    noteTrack.applyMarker(marker, animation);
                }
            }
        }
        int seg0 = animation.size();
        // Zero entries then inherit the previous entry, e.g. 0, -2, 0, 0 becomes 0, -2, -2, -2; a
        // real zero cannot be told apart from an unset entry.
        for (int i = 1; i < seg0; i++) {
            if (animation.get(i) == 0) {
                animation.set(i, animation.get(i - 1));
            }
        }
        return animation;
    }

    /** 设置当前匹配的索引范围，该方法不设置选择
     * @param indices 索引列表，取首尾作为范围
     */
    public void setIndices(List<Integer> indices) {
        final int size = indices.size();
        if (size == 0) {
            return;
        }
		currentIndices.clear();
        // Only the first and last entries are used; e.g. indices 3, 7 give the window 3..7. Every
        // track in it except the selected one is prepared.
        int last = indices.get(0);
		int staffStart = indices.get(indices.size() - 1)
                + 1;
		while (last < staffStart) {
			currentIndices.add(last);

			if (last != selectedIndex) {
				NoteTrack track = slots.get(last);
				if (track != null) {
					track.prepare();
				}
			}
			last++;
		}
        // windowSize only grows, so later windows built by resetWindow keep the widest size seen.
        if (currentIndices.size() > windowSize) {
            windowSize = currentIndices.size();
        }
        // A single-track window gains a neighbour: the track before it if the window sits at
        // lastIndex (never below firstIndex), otherwise the track after it (never beyond
        // lastIndex).
        if (windowSize == 1) {
            // 只有一条轨时多展开一条相邻轨
            last = currentIndices.get(0);
            if (last == lastIndex) {
                last--;
                if (last >= firstIndex) {
                    currentIndices.add(0, last);
                }
            } else {
                last++;
                if (last <= lastIndex) {
                    currentIndices.add(last);
                }
            }
            if (currentIndices.size() > windowSize) {
                windowSize = currentIndices.size();
            }
        }
        // The next matchFrame call checks whether the selection still lies in this window.
        pendingRefresh = true;
    }

    /** 内部设置选择索引，不通知监听器
     * @param index 选择索引
     */
    protected void setSelectedIndex(int index) {
        // position is cleared only on a real change, so reselecting the same track keeps its
        // place.
        if (index != selectedIndex) {
        	// 切换选择轨道时复位音轨位置
            position = -1;
        }
        selectedIndex = index;
    }

    /** 加入一帧并进行匹配
     * @param frame
     * @return 是否匹配成功
     */
    public boolean addFrame(Page frame) {
        // size is taken before the frame is added, so it is this frame's index in history and is
        // passed on as frameCount.
        int size = history.size();
        if (history.size() > 0) {
            // 补全前一帧的时长
            Page previous = history.get(history.size() - 1);
            // A previous frame without a duration gets the gap between the two timestamps, e.g.
            // times 100 and 140 give 40.
            if (previous.duration == 0L) {
                previous.duration = frame.timestamp - previous.timestamp;
            }
        }
        history.add(frame);
        // A fallback track bypasses selection, window and anchor handling entirely.
        if (fallback != null) {
            return matchWithFallback(frame, size);
        }
        return matchFrame(frame, size);
    }

    /** 选定索引是否为最后一条轨且在当前窗口中
     */
    protected boolean isAtLastIndex() {
        return selectedIndex == lastIndex && currentIndices.contains(selectedIndex);
    }

	/** 刷新当前及下一位置期望出现的音符
	 */
	protected void refreshExpected() {
		final NoteTrack track = slots.get(anchorIndex);
		// Without an anchor track both sets are emptied, so nothing is expected.
		if (track == null) {
			expectedIds.clear();
			secondaryIds = null;
			return;
		}

		// Past the track end nothing is expected. secondaryIds becomes null when there is no
		// following interval, and matchFrame then skips the lookahead.
		if (anchorPosition < track.intervals.size()) {
			final Interval interval = track.intervals.get(anchorPosition);
			expectedIds.clear();
			interval.collectInto(track.side, expectedIds);
		} else {
			expectedIds.clear();
		}

		if (anchorPosition + 1 < track.intervals.size()) {
			final Interval interval = track.intervals.get(anchorPosition + 1);
			if (secondaryIds == null) {
				secondaryIds = new HashSet<>();
			}
			secondaryIds.clear();
			interval.collectInto(track.side, secondaryIds);
		} else {
			secondaryIds = null;
		}
	}

	/** 期望位置前移一个音符，到轨末尾时进入下一条轨
	 */
	protected void advanceAnchor() {
		final NoteTrack track = slots.get(anchorIndex);
		// Before an anchor is set (anchorIndex -1) there is nothing to advance.
		if (track == null) {
			return;
		}
		// Past the end of a track, the anchor moves to the next key in the SparseArray's ascending
		// key order. After the final track it stays clamped at the end, and the expected sets are
		// left unchanged.
		if (++anchorPosition >= track.intervals.size()) {
			final int index = slots.indexOfKey(anchorIndex) + 1;
			if (index >= slots.size()) {
				anchorPosition = track.intervals.size();
				return;
			} else {
				anchorIndex = slots.keyAt(index);
				// 新音轨从1开始
				anchorPosition = 1;
			}
		}
		refreshExpected();
	}

	/** 只用固定的音轨匹配一帧
     */
    protected boolean matchWithFallback(Page frame, int frameCount) {
		final GenerationState state = fallback.match(frame, frameCount);
		// The hit result is the state's ready flag; position is updated only when the track also
		// reports a position.
		final boolean hit = state.ready;
		if (hit) {
			final int pos = fallback.trackPosition();
			if (pos != -1) {
				position = pos;
			}
		}
		return hit;
	}

    /**
     * 选定索引变化的监听器
     */
    public interface Listener {
	}
}
