/*
 * Finds the notes sounding in one block of audio samples by picking spectral peaks and grouping
 * them into harmonic series. A caller sets the sample rate, FFT size and reference frequency,
 * fills the buffer with loadSamples, runs detect, and then reads the outcome through collectNotes,
 * snapshot or the getters. Every per-frame list (bins, strongBins, peakBins, refinedBins,
 * clusters, results) is instance state that detect overwrites on each call. detect turns the
 * transform into per-bin levels and keeps local peaks that stand above a sliding average. Pairs of
 * peaks whose frequency ratio matches a small-integer table vote for fundamentals per semitone,
 * and each candidate fundamental is then checked by walking its harmonic series in buildNote with
 * an inharmonicity correction. Candidates are filtered by harmonic-gap and sub-multiple rules,
 * merged when they land on the same bin, scored, and kept in descending score order.
 */
package com.zennolia.xsrmservice.pitch2;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zennolia.xsrmservice.audio.AudioConfig;
import com.zennolia.xsrmservice.fft.FourierTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PitchDetector
{
    /**
     * Ordered ascending by value, built only on the first construction and shared by all
     * instances. Index 0 also serves as the no-match result of nearestRatio, so the smallest
     * entry, 8/7, is never used as a match by the callers.
     */
    private static List<IntervalRatio> ratioTable = new ArrayList<>();
    /**
     * Set by detect to the sum of bin index times level over all bins, divided by the bin count,
     * so it is an index-weighted figure rather than a plain mean level.
     */
    double meanMagnitude;

    /**
     * Most assignments here are overwritten below. The sample rate and bin width come from
     * setSampleRate, and totalLength, maxFreq and minFreq come from binner, so binner must be
     * non-null because setSampleRate and the lines after it call it. spectrum holds 2·8192+2
     * doubles and workBuffer 16386·5/4 = 20482, the same sizes setFftSize derives for a size of
     * 8192.
     */
    public PitchDetector(int sampleRate, Tuning binner)
    {
        this.maxFreq = 4186D;
        this.minFreq = 27.5D;
        this.totalLength = 4186D;
        this.lowFreqLimit = 0.0D;
        this.midFreqLimit = 0.0D;
        this.magnitudeFloor = AudioConfig.ratio * 1000D;
        this.gateLevel = 90D;
        this.sampleRate = 48000;
        this.binner = null;
        this.fftSize = 8192;
        this.binWidth = 48000D / 8192;
        this.spectrum = new double[16386];
        this.indexBuffer = new int[100];
        this.workBuffer = new double[20482];
        this.window = new double[8192];
        this.gainFactor = 1.0D;
        this.results = new ArrayList<>();
        this.referenceFreq = 261.63D;
        this.amplitudeSum = 0.0D;
        this.maxCandidates = 100;
        this.validBins = 0;
        this.rawBinCount = 0;
        this.strongBins = new ArrayList<>();
        this.refinedBins = new SparseArray<>();
        this.peakBins = new ArrayList<>();
        this.clusters = new ArrayList<>();
        // Provisional; setSampleRate recomputes it from the real bin width. With binWidth 5.859375
        // it comes to about 1044 Hz, the frequency above which isPeak lets a dip between two
        // near-equal bins count as a peak.
        this.slopeLimit = binWidth * 10D / 0.05612568731830658D;
        this.comparator = new PeakComparator();

        double ratio = AudioConfig.ratio;
        // Both limits scale with AudioConfig.ratio; resetLimits later restores the same values.
        strongLimit = 500D * ratio;
        weakLimit = ratio * 20D;
        this.binner = binner;
        if(binner != null)
            maxCandidates = binner.getMaxNotes() * 8;
        setSampleRate(sampleRate);
        // Builds the ratio table. For 3/2 the tolerance becomes 0.01 + 1/2000 = 0.0105, the
        // relative error nearestRatio accepts. The result has 14 entries from 8/7 up to 7/2, and
        // no 2/1, because 4/2, 6/3 and 8/4 are not reduced.
        if(ratioTable.size() == 0)
        {
            // Reduced fractions num/den with 8 >= num > den >= 2, sorted by value
            HashMap<Double, IntervalRatio> map = new HashMap<>();
            for(int num = 8; num >= 2; num--)
            {
                for(int den = num - 1; den >= 2; den--)
                {
                    if(gcd(num, den) == 1)
                    {
                        IntervalRatio ir = new IntervalRatio(num, den);
                        ir.tolerance += (num - den) / 2000D;
                        map.put(ir.value, ir);
                    }
                }
            }
            // HashMap order is arbitrary, so the values are sorted before they fill the shared
            // list; nearestRatio depends on ascending order.
            List<Double> keys = new ArrayList<>(map.keySet());
            Collections.sort(keys);
            for(Double key : keys)
            {
                double value = key;
                ratioTable.add(map.get(Double.valueOf(value)));
            }
        }
        // lowFreqLimit is half and midFreqLimit a quarter of the reference frequency. isAcceptable
        // uses both, and setReferenceFreq keeps them in step.
        lowFreqLimit = referenceFreq / 2D;
        midFreqLimit = lowFreqLimit / 2D;
        for(int j = 0; j < fftSize; j++)
        {
            double n = fftSize;
            // Raised-cosine (Hann-shaped) weights, with 2π written as 6.283185307178; loadSamples
            // multiplies each sample by them.
            window[j] = 0.5D - Math.cos((j * (n - 2D) / (n - 1.0D) + 1.0D) * 6.283185307178D / n) * 0.5D;
        }
        // Scales the summed squared levels in refinePeak before the square root is taken.
        gainFactor = 2.6666666666666665D;
        totalLength = this.binner.getTotalLength();
        maxFreq = this.binner.getMaxFreq();
        minFreq = this.binner.getMinFreq();
        indexBuffer[0] = 0;
    }

    /**
     * Estimates the true frequency and level of the peak at peakIndex. It first picks a half-width
     * of 0, 1 or 2 bins that fits inside [0, limit); with checkDeep, width 2 also needs both outer
     * bins below the inner ones. With a width, it returns the centroid of bin indices weighted by
     * squared level and a level of sqrt(gainFactor·Σlevel²). Example: levels 2, 4, 3 at bins
     * 99–101, with zeros beyond, give 2905/29 = 100.17 bins and a level of sqrt(gainFactor·29).
     */
    private SpectrumBin refinePeak(int peakIndex, SpectrumBin bins[], int limit, boolean checkDeep)
    {
        int halfWidth;
        if(checkDeep)
        {
            int lower = peakIndex - 1;
            int upper = peakIndex + 1;
            if(lower < 0 || upper >= limit)
            {
                halfWidth = 0;
            } else
            {
                int lower2 = lower - 1;
                if(lower2 < 0)
                {
                    halfWidth = 1;
                } else
                {
                    int upper2 = upper + 1;
                    if(upper2 >= limit)
                    {
                        halfWidth = 1;
                    } else
                    {
                        SpectrumBin spectrumbin = bins[lower];
                        SpectrumBin spectrumbin1 = bins[upper];
                        SpectrumBin spectrumbin2 = bins[lower2];
                        SpectrumBin spectrumbin3 = bins[upper2];
                        if(!(spectrumbin2.level < spectrumbin.level) || !(spectrumbin3.level < spectrumbin1.level))
                            halfWidth = 1;
                        else
                            halfWidth = 2;
                    }
                }
            }
        } else
        {
            int lower1 = peakIndex - 1;
            int upper1 = peakIndex + 1;
            if(lower1 < 0 || upper1 >= limit)
            {
                halfWidth = 0;
            } else
            if(lower1 - 1 < 0 || upper1 + 1 >= limit)
            {
                halfWidth = 1;
            } else
            {
                halfWidth = 2;
            }
        }
        // The centroid is discarded when it lies 36.4% or more of the bin frequency away from that
        // frequency, which can only happen for low bins where a few bins span a large relative
        // range; the code then falls through to interpolation or to the raw bin.
        if(halfWidth > 0)
        {
            int end = halfWidth + peakIndex + 1;
            double sum = 0.0D;
            double weight = 0.0D;
            for(int i = peakIndex - halfWidth; i < end; i++)
            {
                double level = bins[i].level;
                double level2 = level * level;
                sum += (double)i * level2;
                weight += level2;
            }

            double refinedFreq = binWidth * (sum / weight);
            double refinedLevel = Math.sqrt(gainFactor * weight);
            double binFreq = bins[peakIndex].frequency;
            double dev = refinedFreq - binFreq;
            if((dev < 0.0D ? -dev : dev) / binFreq < 0.364D)
                return new SpectrumBin(peakIndex, refinedFreq, refinedLevel);
        }
        SpectrumBin result;
        // Bins 0 and 1 have no second neighbour on the left, so they are returned unchanged.
        if(peakIndex < 2)
        {
            result = bins[peakIndex];
        } else
        {
            double pVal[] = new double[4];
            double prev = bins[peakIndex - 1].level;
            double next = bins[peakIndex + 1].level;
            // Equal neighbours leave the bin as the symmetric centre, and the interpolation below
            // would have no side to lean to.
            if(Math.abs(next - prev) < 1e-06D)
            {
                result = bins[peakIndex];
            } else
            {
                double idx[] = new double[2];
                // The four samples span the interval between the peak and its louder neighbour, so
                // t in [0, 1] runs from idx[0] to idx[1].
                if(prev > next)
                {
                    pVal[0] = bins[peakIndex - 2].level;
                    pVal[1] = prev;
                    pVal[2] = bins[peakIndex].level;
                    pVal[3] = next;
                    idx[0] = bins[peakIndex - 1].frequency;
                    idx[1] = bins[peakIndex].frequency;
                } else
                {
                    pVal[0] = prev;
                    pVal[1] = bins[peakIndex].level;
                    pVal[2] = next;
                    pVal[3] = bins[peakIndex + 2].level;
                    idx[0] = bins[peakIndex].frequency;
                    idx[1] = bins[peakIndex + 1].frequency;
                }
                // Cubic Hermite interpolation through the four levels; t is where the slope is zero
                double p1 = pVal[1];
                double p2 = pVal[2];
                // Catmull-Rom tangents: each is half the difference of the levels on either side.
                // A and B are the cubic and square coefficients of A·t³ + B·t² + tan1·t + p1.
                double tan1 = (pVal[2] - pVal[0]) / 2D;
                double tan2 = (pVal[3] - pVal[1]) / 2D;
                double A = p1 * 2D - p2 * 2D + tan1 + tan2;
                double B = -3D * p1 + p2 * 3D - 2D * tan1 - tan2;
                double A3 = 3D * A;
                // Setting the derivative 3A·t² + 2B·t + tan1 to zero gives t = (−B ± sqrt(B² −
                // 3A·tan1)) / (3A). The + root is tried first, and the − root is used when the
                // first falls outside [0, 1].
                double root = Math.sqrt(B * B - A3 * tan1);
                double t = (-B + root) / A3;
                if(!(t >= 0.0D) || !(t <= 1.0D))
                    t = (-B - root) / A3;
                double peakLevel = A * t * t * t + B * t * t + tan1 * t + p1;
                // The frequency is interpolated linearly between the two bin frequencies, while
                // the level comes from the cubic.
                double peakFreq = (idx[1] - idx[0]) * t + idx[0];
                result = new SpectrumBin(peakIndex, peakFreq, peakLevel);
            }
        }
        return result;
    }

    /**
     * Runs the whole analysis on the spectrum buffer that loadSamples filled and returns the
     * number of notes left in results. code is a set of note indices, each the int of
     * 12·log2(f/referenceFreq) + 39.5. It admits single-vote clusters and notes that miss the
     * score gate; a null code disables that. The method returns 0 early when there are no bins or
     * no strong peaks.
     */
    public int detect(Set<Integer> code)
    {
        // Transforms spectrum in place; the loop below reads it back as interleaved real and
        // imaginary pairs, one pair per bin.
        FourierTransform.transform(fftSize * 2, 1, spectrum, indexBuffer, workBuffer);
        validBins = 0;
        // refinedBins caches refinePeak results by bin index, so it must be emptied every frame or
        // buildNote would reuse last frame's peaks.
        refinedBins.clear();
        strongBins.clear();
        peakBins.clear();
        clusters.clear();
        maxMagnitude = 0.0D;
        maxBinIndex = 0;
        double weightedSum = 0.0D;
        for(int i = 0; i < rawBinCount; i++)
        {
            int idx = i * 2;
            double real = spectrum[idx];
            double imag = spectrum[idx + 1];
            // Magnitude scaled by 2/fftSize. marked and decayLevel are cleared below because the
            // sliding average sets them afresh each frame.
            double normalized = Math.sqrt(real * real + imag * imag) * 2D / fftSize;
            if(normalized > maxMagnitude)
            {
                maxMagnitude = normalized;
                maxBinIndex = i;
            }
            SpectrumBin spectrumbin = bins[i];
            spectrumbin.level = normalized;
            spectrumbin.decayLevel = 0.0D;
            spectrumbin.marked = 0;
            weightedSum += (double)i * normalized;
        }

        meanMagnitude = weightedSum / rawBinCount;
        validBins = rawBinCount;
        if(rawBinCount == 0)
            return 0;
        // limit leaves room ahead of the window centre: i runs from 2 to rawBinCount − 3, so
        // bins[i + 2] and the ±2 reach of isPeak stay in range.
        int limit = rawBinCount - 4;
        // The DC bin takes bin 1's level before it enters the first window sum.
        bins[0].level = bins[1].level;
        // sum2 starts as the sum of bins 0–3. Each step adds bin i + 2 to make the five-bin window
        // i − 2..i + 2, then drops bin i − 2, leaving the four bins the next step needs.
        double sum2 = 0.0D;
        for(int i = 0; i < 4; i++)
            sum2 += bins[i].level;

        // Sliding five-bin average; bins far above it are replaced by the average so they do not lift it
        SparseIntArray groupedBins = new SparseIntArray();
        strongBins.clear();
        peakBins.clear();
        double sum1 = sum2 / 4;
        for(int i = 2; i < limit + 2; i++)
        {
            SpectrumBin ahead = bins[i + 2];
            double aheadLevel = ahead.level;
            double newSum;
            // A bin more than 2.5 times the current average is counted at that average instead. It
            // is marked, and the substitute is kept in decayLevel so the same amount can be
            // subtracted later. Example: with an average of 4, a bin at 12 adds 4, not 12.
            if(aheadLevel > 2.5D * sum1)
            {
                newSum = sum2 + sum1;
                ahead.marked = 1;
                ahead.decayLevel = sum1;
            } else
            {
                newSum = sum2 + aheadLevel;
            }
            sum1 = newSum / 5;
            SpectrumBin spectrumbin = bins[i];
            double level = spectrumbin.level;
            // A strong bin needs a level of at least 2, more than twice the local average, and a
            // peak shape. Example: with an average of 3, a bin needs more than 6.
            if(level >= 2D && level > sum1 * 2D && isPeak(spectrumbin.index, false))
            {
                if(spectrumbin.marked == 0)
                    spectrumbin.decayLevel = sum1;
                strongBins.add(spectrumbin);
                groupedBins.put(spectrumbin.index, 1);
            } else
            if(i == maxBinIndex)
            {
                // The loudest bin is always kept, even when it fails the shape or average test.
                strongBins.add(spectrumbin);
                groupedBins.put(spectrumbin.index, 1);
            }
            SpectrumBin behind = bins[i - 2];
            // A marked bin leaves the window with the same substituted value it entered with,
            // which keeps sum2 equal to the true window sum.
            sum2 = newSum - (behind.marked == 1 ? behind.decayLevel : behind.level);
        }

        double peakFreq;
        if(strongBins.size() > 0)
        {
            // strongBins is still in bin order here, so the last entry is the highest-frequency
            // strong peak; buildNote stops a semitone above it.
            peakFreq = strongBins.get(strongBins.size() - 1).frequency;
            // From here on strongBins is ordered by descending level, so index 0 is the strongest
            // peak.
            Collections.sort(strongBins);
            // SparseIntArray keys come back sorted, which gives peakBins in ascending bin order
            // for the binary search in findBinNear.
            int indexCount = groupedBins.size();
            for(int i = 0; i < indexCount; i++)
                peakBins.add(Integer.valueOf(groupedBins.keyAt(i)));

        } else
        {
            peakFreq = 0.0D;
        }
        int strongCount = strongBins.size();
        if(strongCount == 0)
            return 0;
        int count = strongBins.size();
        // levelThreshold ends up as the smaller of two values, but never below 10. The first is
        // the level of the 32nd-strongest bin above 10, or of the last bin above 10; the second is
        // one fiftieth of the strongest level. Example: a strongest level of 2000 and a
        // 32nd-strongest of 60 give min(60, 40) = 40.
        double levelThreshold = 10D;
        double hiThreshold = 10D;
        int groupCount = 0;
        for(int i = 0; i < count; i++)
        {
            double level = strongBins.get(i).level;
            if(!(level > 10D))
                break;
            hiThreshold = level;
            if(++groupCount == 32)
                break;
        }

        double firstRatio = strongBins.get(0).level / 50D;
        if(firstRatio < hiThreshold)
            hiThreshold = firstRatio;
        if(!(hiThreshold < 10D))
            levelThreshold = hiThreshold;
        if(count > maxCandidates)
            count = maxCandidates;
        List<SpectrumBin> candidates = new ArrayList<>(64);
        // Because strongBins is sorted by level, the first bin below the threshold ends the loop.
        // Each kept bin is refined once and cached for buildNote.
        for(int i = 0; i < count; i++)
        {
            SpectrumBin sp2 = strongBins.get(i);
            if(!(sp2.level >= levelThreshold))
                break;
            SpectrumBin refined = refinePeak(sp2.index, bins, validBins, false);
            refinedBins.put(sp2.index, refined);
            candidates.add(refined);
        }

        // Descending frequency, so in each pair below the i-th entry is the higher peak.
        Collections.sort(candidates, comparator);
        List<HarmonicCandidate> harmonics = new ArrayList<>();
        for(int i = 0; i < candidates.size(); i++)
        {
            double upperFreq = candidates.get(i).frequency;
            for(int j = i + 1; j < candidates.size(); j++)
            {
                double lowerFreq = candidates.get(j).frequency;
                double ratio = upperFreq / lowerFreq;
                // Only ratios from just under 8/7, the smallest table entry, up to 4.01 are
                // matched.
                if(!(ratio < 1.1328571428571428D) && !(ratio > 4.01D))
                {
                    int ratioIndex = nearestRatio(ratio, ratioTable);
                    if(ratioIndex != 0)
                    {
                        // The higher peak is taken as harmonic numerator and the lower as harmonic
                        // denominator of a common fundamental. Example: 660 Hz and 440 Hz give
                        // 1.5, which matches 3/2, so the fundamental is 220 Hz with harmonics 3
                        // and 2. The field named ratio stores this fundamental.
                        double fundamental = upperFreq / ratioTable.get(ratioIndex).numerator;
                        if(fundamental > minFreq && fundamental < maxFreq)
                            harmonics.add(new HarmonicCandidate(fundamental, upperFreq, lowerFreq, ratioTable.get(ratioIndex).numerator, ratioTable.get(ratioIndex).denominator, candidates.get(i).index, candidates.get(j).index));
                    }
                }
            }

        }

        // HarmonicCandidate sorts ascending by the stored fundamental.
        Collections.sort(harmonics);
        SparseArray<PitchCluster> clusterMap = new SparseArray<>();
        for(int i = 0; i < harmonics.size(); i++)
        {
            HarmonicCandidate hc = harmonics.get(i);
            double hcFreq = hc.ratio;
            // pos is 12·log2(f/referenceFreq) + 39.5, so truncation rounds to the nearest semitone
            // index and frac is 0.5 at a semitone's centre. Keeping 0.1 ≤ frac ≤ 0.9 drops
            // fundamentals that lie within 0.1 semitone of the midpoint between two notes.
            double pos = Math.log10(hcFreq / referenceFreq) * 12D / 0.3010299956639812D + 39.5D;
            int noteBin = (int)pos;
            double frac = pos - (double)noteBin;
            if(frac >= 0.1D && frac <= 0.9D)
            {
                // Each cluster records, per harmonic number, the peak frequency and bin that
                // supplied it. When two pairs name different bins for the same harmonic, the
                // louder bin wins.
                PitchCluster entry = clusterMap.get(noteBin);
                if(entry != null)
                {
                    PeakRef existing = entry.bins.get(hc.nA);
                    if(existing != null)
                    {
                        int existingBin = existing.bin;
                        int candidateBin = hc.binA;
                        if(existingBin != candidateBin && bins[candidateBin].level > bins[existingBin].level)
                        {
                            // PeakRef.magnitude is given a frequency here, not a level.
                            existing.magnitude = hc.freqA;
                            existing.bin = candidateBin;
                        }
                    } else
                    {
                        entry.bins.put(hc.nA, new PeakRef(hc.freqA, hc.binA));
                    }
                    PeakRef existingB = entry.bins.get(hc.nB);
                    if(existingB != null)
                    {
                        int existingBin = existingB.bin;
                        int candidateBin = hc.binB;
                        if(existingBin != candidateBin && bins[candidateBin].level > bins[existingBin].level)
                        {
                            existingB.magnitude = hc.freqB;
                            existingB.bin = candidateBin;
                        }
                    } else
                    {
                        entry.bins.put(hc.nB, new PeakRef(hc.freqB, hc.binB));
                    }
                    Pair<Integer, Integer> foundPair = new Pair<>(hc.nA, hc.nB);
                    // A pair of harmonic numbers votes only once per cluster, so several 3/2 pairs
                    // at the same note add a single vote. average is the mean fundamental over the
                    // counted pairs.
                    if(!entry.pairs.contains(foundPair))
                    {
                        entry.count++;
                        entry.total += hcFreq;
                        entry.average = entry.total / (double)entry.count;
                        entry.pairs.add(foundPair);
                    }
                } else
                {
                    // A new cluster starts with one vote, and its average is that pair's
                    // fundamental.
                    PitchCluster newEntry = new PitchCluster(noteBin, hcFreq, 1);
                    newEntry.bins.put(hc.nA, new PeakRef(hc.freqA, hc.binA));
                    newEntry.bins.put(hc.nB, new PeakRef(hc.freqB, hc.binB));
                    newEntry.pairs.add(new Pair<>(hc.nA, hc.nB));
                    clusterMap.put(noteBin, newEntry);
                }
            }
        }

        // A lone cluster is taken as is, even with a single vote.
        if(clusterMap.size() == 1)
        {
            clusters.add(clusterMap.valueAt(0));
        } else
        {
            // Clusters qualify with more than one vote, or with one vote when their note is in
            // code. The best has the most votes, and ties go to the lower average fundamental.
            // SparseArray iterates its keys in ascending order, so accepted runs from low note to
            // high.
            double bestAvg = 10000D;
            List<PitchCluster> accepted = new ArrayList<>();
            int bestCount = 0;
            int bestIndex = -1;
            if(clusterMap.size() > 0)
            {
                int entryCount = clusterMap.size();
                for(int i = 0; i < entryCount; i++)
                {
                    PitchCluster entry = clusterMap.valueAt(i);
                    boolean isWhiteKey = code != null && code.contains(entry.noteIndex);
                    int entrySize = entry.count;
                    if(entrySize > 1 || entrySize == 1 && isWhiteKey)
                    {
                        if(entrySize > bestCount)
                        {
                            bestIndex = accepted.size();
                            bestAvg = entry.average;
                            bestCount = entrySize;
                        } else
                        if(entrySize == bestCount && entry.average < bestAvg)
                        {
                            bestIndex = accepted.size();
                            bestAvg = entry.average;
                        }
                        // The raise to 3 comes after the best-cluster comparison, so it only
                        // affects the later steps that read count.
                        if(isWhiteKey && entry.count < 3)
                            entry.count = 3;
                        accepted.add(entry);
                    }
                }

            }
            // When the lowest accepted cluster has fewer than six votes, the spectrum is searched
            // directly for its missing overtones 2–8. This applies to every cluster whose count is
            // within one of max(that count, 3). Example: a lowest count of 2 gives upperCount 3
            // and lowerCount 2.
            if(accepted.size() > 0 && accepted.get(0).count < 6)
            {
                int upperCount = accepted.get(0).count;
                if(upperCount < 3)
                    upperCount = 3;
                int lowerCount = upperCount - 1;
                int clusterCount = accepted.size();
                for(int i = 0; i < clusterCount; i++)
                {
                    PitchCluster cluster = accepted.get(i);
                    int clusterSize = cluster.count;
                    if(clusterSize < lowerCount || clusterSize > upperCount)
                        continue;
                    // Look for overtones 2..8 that the pairs did not supply
                    boolean updated = false;
                    for(int overtone = 2; overtone <= 8; overtone++)
                    {
                        if(cluster.bins.indexOfKey(overtone) >= 0)
                            continue;
                        // The expected overtone frequency is split into a whole bin and a
                        // fraction. The bound harmonicBin < validBins − 3 keeps the reach of
                        // isPeak in range.
                        double freqHarmonic = cluster.average * (double)overtone;
                        double temp = freqHarmonic / binWidth;
                        int harmonicBin = (int)temp;
                        double harmonicLeft = temp - (double)harmonicBin;
                        boolean usedHarm;
                        if(harmonicBin < validBins - 3)
                        {
                            // Between 0.3 and 0.72 the overtone falls between two bins. Both are
                            // tested, and the one that is a peak is used, or the louder when both
                            // are peaks. Otherwise only the truncated bin is tested.
                            if(harmonicLeft > 0.3D && harmonicLeft < 0.72D)
                            {
                                boolean lowerPeak = isPeak(harmonicBin, false);
                                int nextBin = harmonicBin + 1;
                                boolean upperPeak = isPeak(nextBin, false);
                                if(!lowerPeak && !upperPeak)
                                {
                                    usedHarm = false;
                                } else
                                {
                                    if(upperPeak && !lowerPeak)
                                        harmonicBin = nextBin;
                                    else
                                    if(upperPeak && lowerPeak && bins[nextBin].level > bins[harmonicBin].level)
                                        harmonicBin = nextBin;
                                    // The reference stores the predicted frequency, not the bin's
                                    // own frequency.
                                    PeakRef haRef = new PeakRef(freqHarmonic, harmonicBin);
                                    cluster.bins.put(overtone, haRef);
                                    usedHarm = true;
                                }
                            } else
                            if(!isPeak(harmonicBin, false))
                            {
                                usedHarm = false;
                            } else
                            {
                                PeakRef haRef = new PeakRef(freqHarmonic, harmonicBin);
                                cluster.bins.put(overtone, haRef);
                                usedHarm = true;
                            }
                        } else
                        {
                            usedHarm = false;
                        }
                        if(usedHarm)
                            updated = true;
                    }

                    if(updated)
                    {
                        // With new overtones, the average becomes the mean of frequency over
                        // harmonic number across all references, and the votes are recounted from
                        // every pair of stored frequencies. Example: 440, 660 and 880 Hz at
                        // harmonics 2, 3 and 4 give 220. 880/660 matches 4/3 and 660/440 matches
                        // 3/2, each implying 220, while 880/440 = 2 has no table entry, so count
                        // becomes 2.
                        int refCount = cluster.bins.size();
                        List<Double> subset = new ArrayList<>(refCount);
                        for(int j = 0; j < refCount; j++)
                            subset.add(Double.valueOf(0.0D));

                        // Filling from the last slot reverses the key order, so subset runs from
                        // the highest harmonic number down.
                        int slot = refCount - 1;
                        double total = 0.0D;
                        int refTotal = 0;
                        for(int j = 0; j < refCount; j++)
                        {
                            PeakRef pr = cluster.bins.valueAt(j);
                            subset.set(slot, pr.magnitude);
                            total += pr.magnitude / cluster.bins.keyAt(j);
                            refTotal++;
                            slot--;
                        }

                        double newBase = total / refTotal;
                        cluster.average = newBase;
                        int pairCount = 0;
                        for(int j = 0; j < subset.size(); j++)
                        {
                            double firstVal = subset.get(j);
                            for(int k = j + 1; k < subset.size(); k++)
                            {
                                double secondRatio = firstVal / subset.get(k);
                                if(!(secondRatio < 1.1328571428571428D) && !(secondRatio > 4.01D))
                                {
                                    int configIdx = nearestRatio(secondRatio, ratioTable);
                                    if(configIdx != 0)
                                    {
                                        double expected = firstVal / ratioTable.get(configIdx).numerator;
                                        // An implied fundamental counts when it is within a factor
                                        // of 2^(1/24), half a semitone, of the new average.
                                        if((expected > newBase ? expected / newBase : newBase / expected) < 1.029302236643492D)
                                            pairCount++;
                                    }
                                }
                            }

                        }

                        cluster.count = pairCount;
                        // bestIndex now refers to a position in accepted, the same list the first
                        // pass indexed.
                        if(pairCount > bestCount)
                        {
                            bestAvg = cluster.average;
                            bestIndex = i;
                            bestCount = pairCount;
                        } else
                        if(pairCount == bestCount)
                        {
                            double average = cluster.average;
                            if(average < bestAvg)
                            {
                                bestAvg = average;
                                bestIndex = i;
                            }
                        }
                    }
                }

            }
            clusters.clear();
            if(accepted.size() > 0)
            {
                // With a best of 3 votes or fewer, only that cluster survives; otherwise every
                // cluster with at least 3 is kept, including those raised to 3 for being in code.
                // bestIndex is always set here, because every accepted cluster has at least one
                // vote.
                if(bestCount <= 3)
                {
                    clusters.add(accepted.get(bestIndex));
                } else
                {
                    int clusterTotal = accepted.size();
                    for(int i = 0; i < clusterTotal; i++)
                    {
                        PitchCluster cluster = accepted.get(i);
                        if(cluster.count >= 3)
                            clusters.add(cluster);
                    }

                }
            }
        }
        // Strong peaks above splitFreq, √2 times the reference frequency, are always tried as
        // fundamentals. Below it they are tried only when no cluster exists and their level
        // exceeds 100.
        double splitFreq = referenceFreq * 1.4142135623730951D;
        List<FreqEntry> list = new ArrayList<>();
        int clusterTotal = clusters.size();
        int bestKey;
        int harmonicCount;
        if(clusterTotal <= 0)
        {
            harmonicCount = 0;
            for(int i = 0; i < strongCount; i++)
            {
                SpectrumBin sp = strongBins.get(i);
                double freq = sp.frequency;
                if(freq <= splitFreq && sp.level > 100D)
                {
                    // kind 0 marks an entry taken straight from a strong bin. Cluster entries get
                    // their lowest stored harmonic number, which is always at least 2, so a
                    // non-zero kind always means a cluster.
                    list.add(new FreqEntry(freq, sp.index, 0, 0, false));
                    if(++harmonicCount == 10)
                        break;
                }
            }

            bestKey = 0;
        } else
        {
            bestKey = 0;
            for(int i = 0; i < clusterTotal; i++)
            {
                PitchCluster cluster = clusters.get(i);
                int size = cluster.count;
                if(size > bestKey)
                    bestKey = size;
                double average = cluster.average;
                // valueAt(0) is the reference with the smallest harmonic number, since SparseArray
                // keeps its keys sorted.
                int referenceBin = cluster.bins.valueAt(0).bin;
                int overtone = cluster.bins.keyAt(0);
                list.add(new FreqEntry(average, referenceBin, overtone, cluster.count, false));
            }

            harmonicCount = 0;
        }
        // harmonicCount continues from the loop above, so in the no-cluster case both loops share
        // one counter for the check against 10.
        for(int i = 0; i < strongCount; i++)
        {
            SpectrumBin sp = strongBins.get(i);
            double freq = sp.frequency;
            if(freq > splitFreq)
            {
                list.add(new FreqEntry(freq, sp.index, 0, 0, false));
                if(++harmonicCount == 10)
                    break;
            }
        }

        // FreqEntry.compareTo raises both counts whenever it compares two equal frequencies, so
        // sorting itself adds to count for duplicate entries.
        Collections.sort(list);
        int listCount = list.size();
        if(listCount > 1)
        {
            FreqEntry previous = list.get(0);
            for(int i = 1; i < listCount; i++)
            {
                FreqEntry current = list.get(i);
                double delta = current.frequency - previous.frequency;
                // Entries less than 1 Hz apart share the larger count, which carries forward along
                // runs of close entries.
                if(delta < 1.0D && delta > -1D)
                {
                    int currentCount = current.count;
                    int previousCount = previous.count;
                    if(currentCount >= previousCount)
                        previous.count = currentCount;
                    else
                        current.count = previousCount;
                }
                previous = current;
            }

        }
        // countLimit is half the best cluster count but at least 6; an entry whose count is above
        // it is confirmed.
        int countLimit = bestKey / 2;
        if(countLimit < 6)
            countLimit = 6;
        List<Partial> matches = new ArrayList<>();
        Set<Integer> seenBins = new HashSet<>();
        Set<Integer> seenNotes = new HashSet<>();
        List<PitchNote> built = new ArrayList<>();
        List<PitchNote> entries = new ArrayList<>();
        int count_sorted = list.size();
        double previousValue = 0.0D;
        for(int i = 0; i < count_sorted; i++)
        {
            FreqEntry entry = list.get(i);
            boolean confirmed = entry.count > countLimit;
            double peak_freq = entry.frequency;
            // Skips entries outside minFreq..maxFreq and repeats of the previous frequency.
            // previousValue is updated only for entries that get past this check.
            if(peak_freq <= minFreq || peak_freq >= maxFreq || Math.abs(peak_freq - previousValue) < 1e-06D)
                continue;
            int sortedKind;
            if(entry.kind == 0)
                sortedKind = entry.bin;
            else
                sortedKind = -1;
            // With allowAdjacent false, findBinNear returns the rounded bin, or 0 when it is out
            // of range, so −1 never arrives here.
            if(sortedKind == -1)
                sortedKind = findBinNear(peak_freq, peak_freq, false, false);
            // refPos and noteFreq are note positions in the same units as pos above: refPos for
            // the bin's frequency and noteFreq for the entry's. Despite its name, noteFreq is a
            // position, not a frequency.
            double refPos = Math.log10(bins[sortedKind].frequency / referenceFreq) * 12D / 0.3010299956639812D + 39.5D;
            double noteFreq = Math.log10(peak_freq / referenceFreq) * 12D / 0.3010299956639812D + 39.5D;
            Tuning binner = this.binner;
            int noteIndex = (int)noteFreq;
            int neighbors = binner.getNoteBinCount(noteIndex);
            // An entry whose count comes within 3 of the bin count binner reports for the note is
            // confirmed.
            if(neighbors > 0 && entry.count >= neighbors - 3)
                confirmed = true;
            // check marks unconfirmed entries whose position is less than 0.4 semitone above the
            // bin's, or any amount below it. Such entries are dropped when their bin, or their
            // first harmonic's bin, has already been claimed.
            boolean check = noteFreq - refPos < 0.4D && !confirmed;
// Every rejection below breaks out of this block rather than skipping the rest of the loop, so
// previousValue is still updated.
evaluate:
            {
                if(check && !confirmed && seenBins.contains(sortedKind))
                    break evaluate;
                // allowOvertone is 1 only when this entry is exactly the strongest bin. buildNote
                // and the loop further down use it as an index into strongBins, so in that case
                // they look at the second-strongest bin.
                int allowOvertone = strongBins.get(0).frequency == peak_freq && strongBins.get(0).index == sortedKind ? 1 : 0;
                matches.clear();
                // buildNote refills the cleared matches with the partials it accepts, in rising
                // harmonic order.
                PitchNote pCurr = buildNote(peak_freq, binner.getHarmonicLimit(noteIndex), peakFreq, allowOvertone, matches);
                int addCandidate = matches.size();
                if(addCandidate == 0)
                    break evaluate;
                if(addCandidate > 0)
                {
                    Partial firstPartial = matches.get(0);
                    if(check && firstPartial.harmonic == 1 && seenBins.contains(firstPartial.partialBin))
                        break evaluate;
                }
                // Harmonic-gap rule: the first matched harmonic must be below 7 and each of the
                // first two gaps below 7. With three or more matches, at least one of those gaps
                // must also be below 4. Example: harmonics 1, 3, 5 pass, while 1, 5, 9 fail
                // because both gaps are 4.
                if((addCandidate <= 0 || matches.get(0).harmonic < 7) && (addCandidate <= 1 || matches.get(1).harmonic - matches.get(0).harmonic < 7) && (addCandidate <= 2 || matches.get(2).harmonic - matches.get(1).harmonic < 7 && (matches.get(1).harmonic - matches.get(0).harmonic < 4 || matches.get(2).harmonic - matches.get(1).harmonic < 4)))
                {
                    if(addCandidate > 1)
                    {
                        // Reject when most strong partials are multiples of a common harmonic
                        SpectrumBin arrays[] = this.bins;
                        // Only partials louder than 1% of the loudest bin take part. offset starts
                        // at the first loud partial above harmonic 1, or at 1 when there is none.
                        double thr = maxMagnitude / 100D;
                        int partialCount = matches.size();
                        int offset = 1;
                        for(int j = 0; j < partialCount; j++)
                        {
                            Partial partial = matches.get(j);
                            int harmonic = partial.harmonic;
                            if(harmonic > 1 && arrays[partial.partialBin].level > thr)
                            {
                                offset = harmonic;
                                break;
                            }
                            if(j == partialCount - 1)
                                offset = 1;
                            else
                                offset = harmonic;
                        }

                        // Counts down from offset and stops at the first divisor that divides at
                        // least 80% of the first ten loud harmonic numbers. If that divisor
                        // exceeds 1, the same partials fit a fundamental that many times higher
                        // and the candidate is dropped. Example: loud harmonics 2, 4, 6, 8 stop at
                        // 2 and are rejected; loud 1, 2, 3 give 1/3 at offset 2 and pass.
                        for(; offset > 1; offset--)
                        {
                            int hits = 0;
                            int counted = 0;
                            for(int j = 0; j < partialCount; j++)
                            {
                                Partial midPartial = matches.get(j);
                                if(arrays[midPartial.partialBin].level > thr)
                                {
                                    if(midPartial.harmonic % offset == 0)
                                        hits++;
                                    counted++;
                                }
                                if(counted == 10)
                                    break;
                            }

                            if((double)hits / counted >= 0.8D)
                                break;
                        }

                        if(offset != 1)
                            break evaluate;
                    }
                    // Only strong-bin entries claim their own bin here; cluster entries claim bins
                    // through their partials below.
                    if(entry.kind == 0)
                        seenBins.add(sortedKind);
                    pCurr.bin = sortedKind;
                    pCurr.sustain = entry.count;
                    // When a note already built sits on the same bin, the two are merged. The
                    // higher score absorbs the other, which is marked suppressed and later left
                    // out of results.
                    if(seenNotes.contains(sortedKind))
                    {
                        int builtCount = built.size();
                        for(int j = 0; j < builtCount; j++)
                        {
                            PitchNote midNote = built.get(j);
                            if(midNote.bin == pCurr.bin)
                            {
                                if(pCurr.score > midNote.score)
                                {
                                    pCurr.merge(midNote, matches);
                                    midNote.suppressed = true;
                                    break;
                                }
                                midNote.merge(pCurr, matches);
                                pCurr.suppressed = true;
                                break;
                            }
                        }

                    }
                    if(!pCurr.suppressed && isAcceptable(pCurr))
                    {
                        // Above note position 8, and with few missing harmonics, the note claims
                        // its partials' bins in seenBins, so later unconfirmed candidates on those
                        // bins are dropped. Three kinds are exempt: the loudest partial when it is
                        // above harmonic 3, overtones on the selected strong bin, and, for cluster
                        // entries, the cluster's own bin, plus its 3/2 and 2 multiples when kind
                        // is 2.
                        if(noteFreq > 8D && pCurr.sustain - pCurr.gap >= neighbors - 3)
                        {
                            for(int j = 0; j < addCandidate; j++)
                            {
                                Partial midPartial = matches.get(j);
                                int harmonic = midPartial.harmonic;
                                int peakHarmonic = pCurr.peak;
                                if(harmonic != peakHarmonic || peakHarmonic <= 3)
                                {
                                    if(harmonic > 1 && midPartial.partialBin == strongBins.get(allowOvertone).index)
                                        continue;
                                    int kind = entry.kind;
                                    if(kind != 0)
                                    {
                                        int partialBin = midPartial.partialBin;
                                        int entryBin = entry.bin;
                                        if(partialBin == entryBin || kind == 2 && (partialBin == (entryBin * 3) / 2 || partialBin == entryBin * 2))
                                            continue;
                                    }
                                    seenBins.add(midPartial.partialBin);
                                }
                            }

                        }
                        // Any partials that merge put in front are now in matches, so they are
                        // kept as well.
                        pCurr.partials.addAll(matches);
                        // The gate reads the score buildNote computed before partials and sustain
                        // were attached, and decay must exceed 0.45. computeScore then refreshes
                        // the score with both.
                        if(!(pCurr.score < gateLevel) && !(pCurr.decay - 0.45D < 1e-06D))
                        {
                            int itemCount = built.size();
                            boolean addFlag;
                            PitchNote lastRef;
                            // A note with the same frequency as the last built one only lifts that
                            // note's sustain.
                            if(itemCount > 0 && (lastRef = built.get(itemCount - 1)).frequency == pCurr.frequency)
                            {
                                if(pCurr.sustain > lastRef.sustain)
                                    lastRef.sustain = pCurr.sustain;
                                addFlag = false;
                            } else
                            {
                                addFlag = true;
                            }
                            if(itemCount == 0 || addFlag)
                            {
                                pCurr.computeScore();
                                built.add(pCurr);
                                seenNotes.add(pCurr.bin);
                            }
                        } else
                        if(entry.bin != -1 && matchesKey(pCurr, code))
                        {
                            // Notes that miss the gate are set aside when matchesKey allows them,
                            // and they join the built notes at the end.
                            entries.add(pCurr);
                        }
                    }
                }
            }
            previousValue = peak_freq;
        }

        results.clear();
        // Sorting ascending by score and inserting each unsuppressed note at the front leaves
        // results in descending score order.
        built.addAll(entries);
        if(built.size() > 0)
        {
            Collections.sort(built);
            int countNotes = built.size();
            for(int i = 0; i < countNotes; i++)
            {
                PitchNote noteRef = built.get(i);
                if(!noteRef.suppressed)
                    results.add(0, noteRef);
            }

        }
        return results.size();
    }

    /**
     * Maps a frequency to a bin that holds a usable peak. It returns 0 when the rounded bin is out
     * of range, and buildNote treats that as the end of the spectrum. Otherwise it returns the
     * rounded bin when allowAdjacent is false, the nearest peakBins entry inside the search
     * window, or a neighbouring peak above weakLimit, and −1 when none applies. peakBins is never
     * empty here, because detect returns before any caller runs when no strong bins exist.
     */
    private int findBinNear(double freq, double searchRange, boolean allowAdjacent, boolean strictCheck)
    {
        double bw = binWidth;
        int idxMid = (int)(freq / bw + 0.5D);
        if(idxMid < 1 || idxMid + 1 >= validBins)
            return 0;
        if(!allowAdjacent)
            return idxMid;
        // adjustIdx holds when half a semitone at freq, freq·(2^(1/24) − 1), is no wider than one
        // bin; with binWidth 5.859375 that is below about 200 Hz. The bin then moves to a louder
        // neighbour, and the window shrinks to that single bin.
        boolean adjustIdx = 0.029302236643492074D * freq - bw <= 1e-06D;
        if(adjustIdx)
        {
            int idxNext = idxMid + 1;
            if(bins[idxNext].level > bins[idxMid].level)
            {
                idxMid = idxNext;
            } else
            {
                int idxPrev = idxMid - 1;
                if(bins[idxPrev].level > bins[idxMid].level)
                    idxMid = idxPrev;
            }
        }
        double binFreq = bins[idxMid].frequency;
        int leftBound;
        int rightBound;
        if(!adjustIdx)
        {
            double lowerByRatio = binFreq / 1.029302236643492D;
            double thresholdvalue = searchRange / 2D;
            double lowerByRange = binFreq - thresholdvalue;
            // Otherwise the window reaches the nearer of half a semitone and searchRange/2 on each
            // side, truncated to whole bins. Example: binFreq 1000 Hz, searchRange 500 and
            // binWidth 5.859375 reach down to 971.5 Hz (4 bins) and up to 1029.3 Hz (5 bins).
            leftBound = idxMid - (int)((binFreq - (!(lowerByRatio > lowerByRange) ? lowerByRange : lowerByRatio)) / bw);
            double upperByRatio = 1.029302236643492D * binFreq;
            double upperByRange = thresholdvalue + binFreq;
            rightBound = (int)(((!(upperByRatio < upperByRange) ? upperByRange : upperByRatio) - binFreq) / bw) + idxMid;
        } else
        {
            rightBound = idxMid;
            leftBound = rightBound;
        }
        // Nearest entry of the sorted peak bins
        int maxPkIdx = peakBins.size() - 1;
        // Binary search over the ascending peakBins for idxMid. Without an exact hit, the closer
        // of the two entries bracketing it is chosen, the lower one on a tie, and values beyond
        // either end take that end's entry.
        if(idxMid < peakBins.get(0).intValue())
        {
            maxPkIdx = 0;
        } else
        if(idxMid <= peakBins.get(maxPkIdx).intValue())
        {
            int pkmIdxLeft = 0;
            int pkmIdxRight = maxPkIdx;
            while(true)
            {
                if(pkmIdxLeft <= pkmIdxRight && pkmIdxLeft <= maxPkIdx && pkmIdxRight <= maxPkIdx)
                {
                    if(peakBins.get(pkmIdxLeft).intValue() == idxMid)
                    {
                        maxPkIdx = pkmIdxLeft;
                        break;
                    }
                    if(peakBins.get(pkmIdxRight).intValue() != idxMid)
                    {
                        int pkmIdxMiddle = (pkmIdxRight - pkmIdxLeft >> 1) + pkmIdxLeft;
                        if(idxMid == peakBins.get(pkmIdxMiddle).intValue())
                        {
                            maxPkIdx = pkmIdxMiddle;
                            break;
                        }
                        if(idxMid < peakBins.get(pkmIdxMiddle).intValue())
                        {
                            pkmIdxRight = pkmIdxMiddle - 1;
                            continue;
                        }
                        pkmIdxLeft = pkmIdxMiddle + 1;
                        continue;
                    }
                } else
                if(pkmIdxRight == -1 || pkmIdxLeft != maxPkIdx + 1 && idxMid - peakBins.get(pkmIdxRight).intValue() > peakBins.get(pkmIdxLeft).intValue() - idxMid)
                {
                    maxPkIdx = pkmIdxLeft;
                    break;
                }
                maxPkIdx = pkmIdxRight;
                break;
            }
        }
        boolean foundMatch = false;
        int nearestBin = peakBins.get(maxPkIdx).intValue();
        if(nearestBin >= leftBound && nearestBin <= rightBound)
        {
            idxMid = nearestBin;
            foundMatch = true;
        }
        if(foundMatch)
            return idxMid;
        // Failing that, the immediate neighbours of the rounded bin are tried, the lower one
        // first, with the same peak test detect uses.
        if(!adjustIdx && idxMid < validBins - 3)
        {
            int below = idxMid - 1;
            if(bins[below].level > weakLimit && isPeak(below, strictCheck))
                return below;
            int above = idxMid + 1;
            if(bins[above].level > weakLimit && isPeak(above, strictCheck))
                return above;
        }
        return -1;
    }

    /**
     * Returns the index of the table entry closest to ratioValue when the relative error is within
     * that entry's tolerance, and 0 otherwise. The scan walks the ascending table and stops as
     * soon as the distance grows, so the verdict for the closest entry is the one carried out; a
     * tie in distance resets it to 0. Example: 1.49 is closest to 3/2 (index 6) at 0.01, and
     * 0.01/1.5 = 0.0067 < 0.0105, so 6 is returned. 2.0 is nearest 7/4 at 0.25, well outside
     * tolerance, so 0 is returned.
     */
    private static int nearestRatio(double ratioValue, List<IntervalRatio> entries)
    {
        int size = entries.size();
        int result = 0;
        double compare = 1000D;
        int curr = 0;
        int previous = 0;
        int returnate = 0;
        while(true)
        {
            if(curr >= size)
            {
                result = previous;
                break;
            }
            IntervalRatio ir = entries.get(curr);
            double value = ir.value;
            // An exact value match returns at once, even at index 0.
            if(value == ratioValue)
                return curr;
            double distance = value > ratioValue ? value - ratioValue : ratioValue - value;
            if(distance < compare)
            {
                if(distance / value < ir.tolerance)
                    returnate = curr;
                else
                    returnate = 0;
            } else
            {
                if(distance > compare)
                    break;
                returnate = 0;
            }
            curr++;
            previous = returnate;
            compare = distance;
        }
        return result != 0 ? result : returnate;
    }

    /**
     * Euclid's algorithm. n must be non-zero on entry, because m % 0 throws. Example: gcd(8, 6)
     * has remainders 2, then 0, and returns 2.
     */
    static int gcd(int m, int n)
    {
        do
        {
            int temp = m % n;
            m = n;
            n = temp;
        } while(n != 0);
        return m;
    }

    /**
     * Follows the harmonic series of freq, up to limitHarmonic, through the spectrum and returns a
     * note scored from the partials it finds, appending each accepted partial to matches. Partial
     * h is predicted at h·expected·sqrt(1 + β(h² − 1)), and expected and β are re-estimated from
     * the partials found so far. The walk stops at the spectrum's edge or a semitone above
     * peakFreq. bin selects index 0 or 1 of strongBins for the high-harmonic weighting.
     */
    private PitchNote buildNote(double freq, int limitHarmonic, double peakFreq, int bin, List<Partial> matches)
    {
        double prevHigh = peakFreq * 1.0594630943592953D;
        List<Double> totalBetas = new ArrayList<>();
        List<Double> beta_used = new ArrayList<>();
        double expected = freq;
        int discount = 0;
        boolean initialized = false;
        int maxDelta = 0;
        int h = 1;
        double betaWeight = 0.0D;
        double betaSum = 0.0D;
        double partialsWeight = 0.0D;
        double fundamentalEstimate = 0.0D;
        for(; h <= limitHarmonic; h++)
        {
            double hd = h;
            double nominal = expected * hd;
            double inharm = h * h - 1;
            // f0_est is the predicted frequency of partial h, not a fundamental; h = 1 is never
            // shifted because h² − 1 = 0.
            double f0_est = Math.sqrt(inharm * betaWeight + 1.0D) * nominal;
            if(f0_est < minFreq)
                continue;
            if(f0_est > prevHigh || f0_est > totalLength)
                break;
            // searchRange is the current fundamental estimate, so the window of findBinNear is at
            // most half a fundamental wide on each side. A result of 0 means the spectrum ended,
            // and −1 means this harmonic has no peak.
            int refBin = findBinNear(f0_est, expected, true, false);
            if(refBin == 0)
                break;
            if(refBin == -1)
                continue;
            // refinePeak results are cached per bin in refinedBins and shared with the candidate
            // refinement detect does earlier in the same frame.
            SpectrumBin dr = refinedBins.get(refBin);
            if(dr == null)
            {
                dr = refinePeak(refBin, bins, validBins, false);
                refinedBins.put(refBin, dr);
            }
            // Below the point where a bin is wider than half a semitone, a partial may be off by
            // 0.6 semitone; above it, by 0.4. delta is the distance in semitones between the found
            // and predicted frequencies; the +39 offsets cancel.
            boolean narrow = 0.029302236643492074D * f0_est - binWidth <= 1e-06D;
            double tolerance;
            if(narrow)
                tolerance = 0.6D;
            else
                tolerance = 0.4D;
            double delta_est = Math.log10(dr.frequency / referenceFreq) * 12D / 0.3010299956639812D + 39D;
            double delta_ref = Math.log10(f0_est / referenceFreq) * 12D / 0.3010299956639812D + 39D;
            double delta = delta_est > delta_ref ? delta_est - delta_ref : delta_ref - delta_est;
            // In the low range, once a re-estimate is pending, any peak found is accepted. A miss
            // may still be taken when the found peak is within tolerance of h times the original
            // freq and no farther from it than from the prediction.
            boolean betaCompute = delta <= tolerance || narrow && initialized;
            if(!betaCompute && initialized)
            {
                double delta_orig = Math.log10((freq * hd) / referenceFreq) * 12D / 0.3010299956639812D + 39D;
                double delta_alt = delta_est > delta_orig ? delta_est - delta_orig : delta_orig - delta_est;
                if(delta_alt <= tolerance && delta_alt <= delta)
                    betaCompute = true;
            }
            if(!betaCompute)
                continue;
            Partial var_Danubio = new Partial();
            var_Danubio.harmonic = h;
            var_Danubio.partialBin = refBin;
            var_Danubio.weight = dr.level;
            double level;
            // Above harmonic 16, a partial that sits on the selected strong bin and is louder than
            // magnitudeFloor has its weight divided by h.
            if(h > 16 && refBin == strongBins.get(bin).index && (level = dr.level) > magnitudeFloor)
                partialsWeight += var_Danubio.weight = level / hd;
            else
                partialsWeight += var_Danubio.weight = dr.level;
            matches.add(var_Danubio);
            // maxDelta records the harmonic number of the loudest raw bin among the matched
            // partials; it becomes the note's peak.
            if(bins[refBin].level > fundamentalEstimate)
            {
                fundamentalEstimate = bins[refBin].level;
                maxDelta = h;
            }
            discount++;
            // A partial below its nominal frequency resets β to 0 and empties the history.
            if(dr.frequency < nominal)
            {
                totalBetas.clear();
                betaWeight = 0.0D;
            }
            // Inharmonicity estimate from partials above their nominal frequency
            if(h > 1 && dr.frequency > nominal)
            {
                if(f0_est > dr.frequency)
                    totalBetas.clear();
                double ref = dr.frequency;
                // β solves measured² = nominal²·(1 + β(h² − 1)) for this partial and is capped at
                // 0.002. Example: h = 2, nominal 440 Hz and found 441 Hz give (1.00455 − 1)/3 ≈
                // 0.00152.
                double beta = (ref * ref / (nominal * nominal) - 1.0D) / inharm;
                if(beta > 0.002D)
                    beta = 0.002D;
                totalBetas.add(Double.valueOf(beta));
                int beta_used_size = totalBetas.size();
                double beta_ref = 0.0D;
                for(int k = 0; k < beta_used_size; k++)
                    beta_ref += totalBetas.get(k).doubleValue();

                betaWeight = beta_ref / (double)beta_used_size;
                // With several values, only those between half and 1.5 times the mean are
                // averaged, and that filtered list replaces the history when the two lists are
                // swapped.
                if(beta_used_size > 1)
                {
                    beta_used.clear();
                    double sum = 0.0D;
                    for(int k = 0; k < beta_used_size; k++)
                    {
                        double beta_curr = totalBetas.get(k).doubleValue();
                        if(beta_curr < 1.5D * betaWeight && beta_curr > 0.5D * betaWeight)
                        {
                            sum += beta_curr;
                            beta_used.add(Double.valueOf(beta_curr));
                        }
                    }

                    if(beta_used.size() > 0)
                    {
                        betaWeight = sum / (double)beta_used.size();
                        List<Double> beta_tmp = beta_used;
                        beta_used = totalBetas;
                        totalBetas = beta_tmp;
                    }
                }
            }
            // estimate is the fundamental this partial implies once the stretch is removed.
            // betaSum accumulates these estimates, and discount counts the matched partials.
            double estimate = dr.frequency / (Math.sqrt(inharm * betaWeight + 1.0D) * hd);
            betaSum += estimate;
            // A re-estimate flagged by the previous matched partial takes effect now, setting
            // expected to the mean of the estimates including this one.
            if(initialized)
            {
                expected = betaSum / (double)discount;
                initialized = false;
            }
            // A sharp low partial (h ≤ 4 and more than 0.1 semitone off) rebases the walk. The sum
            // is rewritten as if every earlier partial had given this estimate, expected jumps to
            // it, and a re-estimate is flagged for the next match.
            if(dr.frequency > nominal && h <= 4 && delta > 0.1D)
            {
                betaSum = estimate * (double)discount;
                expected = estimate;
                initialized = true;
            }
        }

        // h is the harmonic the loop stopped at, so h − 1 harmonics were tried, and decay is the
        // fraction of them that matched. Example: stopping at h = 6 with 1, 2 and 4 found gives
        // 3/5 = 0.6, and gap = 6 − 3 − 1 = 2 for the missing 3 and 5.
        double montecarlo = h <= 1 ? 0.0D : (double)discount / (double)(h - 1);
        PitchNote pr = new PitchNote();
        // With no match this divides 0 by 0 and leaves frequency NaN; detect drops such notes
        // because matches is then empty.
        pr.setValues(betaSum / (double)discount, partialsWeight, montecarlo, maxDelta);
        if(matches.size() > 0)
        {
            pr.gap = h - discount - (pr.first = matches.get(0).harmonic);
        }
        return pr;
    }

    /**
     * Decides whether bin is a spectral peak from the levels two bins either side, and up to four
     * with prevent_roots, so bin must be between 2 and validBins − 3. A bin above both neighbours
     * passes outright when it is more than 10% above both. When one neighbour is within 10%, that
     * side must keep falling beyond it.
     */
    private boolean isPeak(int bin, boolean prevent_roots)
    {
        SpectrumBin bins_curr[] = bins;
        SpectrumBin curr = bins_curr[bin];
        SpectrumBin left = bins_curr[bin - 1];
        SpectrumBin right = bins_curr[bin + 1];
        double level = curr.level;
        double leftLevel = left.level;
        if(level > leftLevel)
        {
            double rightLevel = right.level;
            if(level > rightLevel)
            {
                double zerolut = level * 0.9D;
                SpectrumBin spectrumbin3 = bins_curr[bin - 2];
                SpectrumBin spectrumbin5 = bins_curr[bin + 2];
                if(zerolut > leftLevel && zerolut > rightLevel)
                    return true;
                if(zerolut > leftLevel)
                {
                    double right2 = spectrumbin5.level;
                    if(0.9D * rightLevel > right2)
                        return true;
                    int outer = bin + 3;
                    // Also passes when the near-equal neighbour, the bin beyond it and the one
                    // after that keep decreasing.
                    if(outer < validBins && rightLevel > right2 && right2 > bins_curr[outer].level)
                        return true;
                    // prevent_roots loosens the test; every call in this class passes false,
                    // either directly or through findBinNear.
                    if(prevent_roots)
                    {
                        int outer2 = bin + 4;
                        if(outer < validBins && rightLevel > right2 && level > bins_curr[outer].level)
                            return true;
                        if(outer2 < validBins && rightLevel > right2 && right2 > bins_curr[outer2].level)
                            return true;
                    }
                    return false;
                }
                if(zerolut > rightLevel)
                {
                    double left2 = spectrumbin3.level;
                    if(0.9D * leftLevel > left2)
                        return true;
                    int outer = bin - 3;
                    if(outer > 1 && leftLevel > left2 && left2 > bins_curr[outer].level)
                        return true;
                    if(prevent_roots)
                    {
                        int outer2 = bin - 4;
                        if(outer > 1 && leftLevel > left2 && level > bins_curr[outer].level)
                            return true;
                        if(outer2 > 1 && leftLevel > left2 && left2 > bins_curr[outer2].level)
                            return true;
                    }
                    return false;
                }
                // With both neighbours within 10%, the bin still counts when each neighbour is
                // more than 10% above the bin beyond it.
                double right2 = spectrumbin5.level;
                if(rightLevel * 0.9D > right2 && 0.9D * leftLevel > spectrumbin3.level)
                    return true;
                return prevent_roots && spectrumbin3.level < leftLevel && right2 < rightLevel;
            }
        }
        // A dip between two peaks may still count as one when the neighbours are nearly equal
        if(prevent_roots || curr.frequency > slopeLimit && level < right.level && level < leftLevel)
        {
            SpectrumBin spectrumbin4 = bins_curr[bin - 2];
            SpectrumBin spectrumbin6 = bins_curr[bin + 2];
            // Example: levels 5, 10, 9.5, 10, 5 centred on this bin pass above slopeLimit, since
            // 9.5 exceeds 9 on both sides.
            if(leftLevel > spectrumbin4.level && leftLevel > level)
            {
                double rightLevel = right.level;
                if(rightLevel > level && rightLevel > spectrumbin6.level && level > leftLevel * 0.9D && level > rightLevel * 0.9D)
                    return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a built note may be kept, mostly by how high its first matched harmonic is.
     * A strong isolated bin, above strongLimit and 1.5 times both neighbours, counts as its own
     * first harmonic. A first harmonic above 3 always rejects. For notes with sustain under 13, a
     * first harmonic above 1 rejects when findBinNear finds no peak at the note's frequency and
     * that frequency is at least lowFreqLimit. A first harmonic above 2 rejects from midFreqLimit
     * up.
     */
    private boolean isAcceptable(PitchNote pr)
    {
        if(pr.first > 1)
        {
            int bin_ref = pr.bin;
            int bin_base = bin_ref - 1;
            int bin_next = bin_ref + 1;
            if(bin_base >= 0 && bin_next < validBins)
            {
                double level = bins[bin_ref].level;
                if(level > strongLimit && level > bins[bin_base].level * 1.5D && level > bins[bin_next].level * 1.5D)
                    pr.first = 1;
            }
        }
        int first = pr.first;
        if(first > 3)
            return false;
        if(pr.sustain < 13)
        {
            if(first > 1)
            {
                double frequency = pr.frequency;
                if(findBinNear(frequency, frequency, true, false) == -1 && pr.frequency >= lowFreqLimit)
                    return false;
            }
            if(pr.first > 2 && pr.frequency >= midFreqLimit)
                return false;
        }
        return true;
    }

    /**
     * A second chance for notes that missed the score gate. They need strength of at least
     * 1000·ratio and score of at least 500·ratio, with ratio taken from AudioConfig. Their rounded
     * note index must also be in seq, and their bin among the four strongest peaks. A null seq
     * always refuses.
     */
    private boolean matchesKey(PitchNote pr, Set<Integer> seq)
    {
        double ratio = AudioConfig.ratio;
        if(pr.strength < 1000D * ratio)
            return false;
        if(pr.score < ratio * 500D)
            return false;
        if(seq == null || !seq.contains(Integer.valueOf((int)(Math.log10(pr.frequency / referenceFreq) * 12D / 0.3010299956639812D + 39.5D))))
            return false;
        int strong_count = strongBins.size();
        if(strong_count > 4)
            strong_count = 4;
        for(int i = 0; i < strong_count; i++)
        {
            if(strongBins.get(i).index == pr.bin)
                return true;
        }

        return false;
    }

    public double getMeanMagnitude()
    {
        return meanMagnitude;
    }

    /**
     * Picks up to max distinct notes from results, which detect left in descending score order,
     * keys them by note index and also appends each index to found. Scanning stops at the first
     * note below a tenth of the top score. A note also needs sustain of at least a third of the
     * bin count binner reports for it (integer division), unless that count is 0 or less. Example:
     * a top score of 500 stops at the first note below 50, and a bin count of 10 needs sustain 3.
     */
    public SparseArray<PitchNote> collectNotes(int max, List<Integer> found)
    {
        SparseArray<PitchNote> notes = new SparseArray<>();
        Set<Integer> codes = new HashSet<>();
        int results_count = results.size();
        if(results_count > 0)
        {
            double threshold = results.get(0).score / 10D;
            int added = 0;
            for(int i = 0; i < results_count; i++)
            {
                PitchNote pr = results.get(i);
                if(pr.score < threshold)
                    return notes;
                int pkn = (int)(Math.log10(pr.frequency / referenceFreq) * 12D / 0.3010299956639812D + 39.5D);
                int noteBinCount = binner.getNoteBinCount(pkn);
                if((noteBinCount <= 0 || pr.sustain >= noteBinCount / 3) && !codes.contains(pkn))
                {
                    found.add(Integer.valueOf(pkn));
                    notes.append(pkn, pr);
                    codes.add(pkn);
                    // A max of 0 or less never equals the incremented counter, so it imposes no
                    // limit.
                    if(++added == max)
                        return notes;
                }
            }

            return notes;
        }
        return notes;
    }

    /**
     * Copies the per-bin levels below topFreq, their maximum and the strong peaks into new
     * SpectrumBin objects, so the returned lists do not follow later frames.
     */
    public AnalysisResult snapshot(double topFreq)
    {
        AnalysisResult analysisResult = new AnalysisResult();
        analysisResult.maximum = 0.0D;
        analysisResult.peaks = new ArrayList<>();
        for(int i = 0; i < validBins; i++)
        {
            SpectrumBin spectrumbin = bins[i];
            double frequency = spectrumbin.frequency;
            if(frequency >= topFreq)
                break;
            double next = spectrumbin.level;
            if(next > analysisResult.maximum)
                analysisResult.maximum = next;
            SpectrumBin spectrumbin1 = new SpectrumBin(spectrumbin.index, frequency, next);
            analysisResult.peaks.add(spectrumbin1);
        }

        new ArrayList<>(peakBins);
        analysisResult.strongPeaks = new ArrayList<>();
        int strongCount = strongBins.size();
        // strongBins is ordered by level, so strong peaks at or above topFreq are skipped and the
        // scan goes on to the weaker peaks below topFreq that come after them.
        for(int j = 0; j < strongCount; j++)
        {
            SpectrumBin spectrumbin2 = strongBins.get(j);
            double frequency = spectrumbin2.frequency;
            if(frequency >= topFreq)
                continue;
            SpectrumBin spectrumbin3 = new SpectrumBin(spectrumbin2.index, frequency, spectrumbin2.level);
            analysisResult.strongPeaks.add(spectrumbin3);
        }

        return analysisResult;
    }

    /**
     * Reallocates the buffers for a new size: spectrum gets 2·size + 2 slots for interleaved
     * pairs, and workBuffer five quarters of that. binWidth, slopeLimit and bins are derived only
     * in setSampleRate, so it must run after this for them to match the new size.
     */
    public void setFftSize(int size)
    {
        fftSize = size;
        int length = size * 2 + 2;
        spectrum = new double[length];
        indexBuffer = new int[100];
        workBuffer = new double[(length * 5) / 4];
        window = new double[size];
        for(int j = 0; j < fftSize; j++)
        {
            double n = fftSize;
            window[j] = 0.5D - Math.cos((j * (n - 2D) / (n - 1.0D) + 1.0D) * 6.283185307178D / n) * 0.5D;
        }

        gainFactor = 2.6666666666666665D;
        indexBuffer[0] = 0;
    }

    /**
     * Fills spectrum with one frame, and samples must hold at least fftSize values. Each sample is
     * windowed into a real slot with a zero imaginary part, and the mean of the windowed values is
     * subtracted from every real slot. amplitudeSum becomes the mean absolute raw sample, taken
     * before windowing. A null array zeroes the whole buffer and leaves amplitudeSum at 0. results
     * is emptied either way, so collectNotes finds nothing until detect runs.
     */
    public void loadSamples(int samples[])
    {
        amplitudeSum = 0.0D;
        results.clear();
        if(samples != null)
        {
            spectrum[0] = 0.0D;
            double tempsum = 0.0D;
            for(int i = 0; i < fftSize; i++)
            {
                int sample = samples[i];
                double d1 = sample;
                double d2 = window[i] * d1;
                tempsum += d2;
                // Absolute value for the amplitude sum; d2 already holds the signed windowed
                // value.
                if(sample <= 0)
                    d1 = -sample;
                amplitudeSum += d1;
                int i2 = i * 2;
                spectrum[i2] = d2;
                spectrum[i2 + 1] = 0.0D;
            }

            double mean = tempsum / fftSize;
            // k runs from 1 to fftSize, so (k − 1)·2 visits each real slot exactly once.
            for(int k = 1; k <= fftSize; k++)
                spectrum[(k - 1) * 2] -= mean;

            amplitudeSum /= (double)fftSize;
            return;
        }
        for(int j = 0; j < spectrum.length; j++)
        {
            spectrum[j] = 0.0D;
        }

    }

    public double getAmplitudeSum()
    {
        return amplitudeSum;
    }

    /**
     * Also moves the note-index origin used throughout detect and collectNotes, and the two limits
     * isAcceptable compares against.
     */
    public void setReferenceFreq(double referenceFreq)
    {
        this.referenceFreq = referenceFreq;
        lowFreqLimit = referenceFreq / 2D;
        midFreqLimit = lowFreqLimit / 2D;
    }

    /**
     * Rebuilds the bin table: bin j sits at j·binWidth, with one bin per binWidth up to
     * binner.getTotalLength(), plus one. Example: 48000 Hz and fftSize 8192 give 5.859375 Hz per
     * bin, and a total length of 4186 then gives 715 bins. validBins returns to 0 until the next
     * detect.
     */
    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
        binWidth = (double)sampleRate / fftSize;
        slopeLimit = binWidth * 10D / 0.05612568731830658D;
        rawBinCount = (int)(binner.getTotalLength() / binWidth) + 1;
        bins = new SpectrumBin[rawBinCount];
        for(int j = 0; j < rawBinCount; j++)
        {
            double d = binWidth * (double)j;
            bins[j] = new SpectrumBin(j, d, 0.0D);
        }

        validBins = 0;
    }

    public int getStrongBinCount()
    {
        return strongBins.size();
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    /**
     * Restores the thresholds to their constructor values, rescaled by the current
     * AudioConfig.ratio.
     */
    public void resetLimits()
    {
        double ratio = AudioConfig.ratio;
        magnitudeFloor = 1000D * ratio;
        gateLevel = 90D;
        strongLimit = 500D * ratio;
        weakLimit = ratio * 20D;
    }

    /**
     * maxFreq and minFreq bound both the pair-derived fundamentals and the entries tried in
     * detect; the constructor takes both from binner.
     */
    public double maxFreq;
    private double minFreq;
    /**
     * Highest frequency the bin table covers and buildNote searches.
     */
    private double totalLength;
    private double lowFreqLimit;
    private double midFreqLimit;
    /**
     * Level above which a high partial on the selected strong bin has its weight divided by its
     * harmonic number in buildNote.
     */
    private double magnitudeFloor;
    /**
     * Minimum score a note needs to enter the main result list.
     */
    private double gateLevel;
    private int sampleRate;
    private Tuning binner;
    private int fftSize;
    private double binWidth;
    /**
     * Interleaved real/imaginary buffer that loadSamples writes and detect transforms and reads.
     */
    private double spectrum[];
    /**
     * indexBuffer and workBuffer are only handed to FourierTransform.transform; indexBuffer[0] is reset to 0
     * whenever they are allocated.
     */
    private int indexBuffer[];
    private double workBuffer[];
    private double window[];
    private double gainFactor;
    private List<PitchNote> results;
    private double referenceFreq;
    private double amplitudeSum;
    private int maxCandidates;
    /**
     * Bins usable in the current frame: 0 after setSampleRate and equal to rawBinCount once detect
     * has run.
     */
    private int validBins;
    private int rawBinCount;
    private SpectrumBin bins[];
    /**
     * Per-frame peaks, sorted by descending level once detect has picked them.
     */
    private List<SpectrumBin> strongBins;
    private SparseArray<SpectrumBin> refinedBins;
    /**
     * Indices of the strong bins in ascending order.
     */
    private List<Integer> peakBins;
    /**
     * Harmonic clusters that survived the vote in the last detect.
     */
    private List<PitchCluster> clusters;
    private double slopeLimit;
    /**
     * Index and level of the loudest bin in the last frame.
     */
    private int maxBinIndex;
    private double maxMagnitude;
    /**
     * strongLimit is read by isAcceptable; weakLimit is the floor for neighbouring peaks in
     * findBinNear.
     */
    private double strongLimit;
    private double weakLimit;
    private PeakComparator comparator;

    /**
     * Orders peaks by descending frequency; equal frequencies compare as 0.
     */
    static class PeakComparator implements Comparator<SpectrumBin>
    {

        @Override
        public int compare(SpectrumBin sp1, SpectrumBin sp2)
        {
            double f1 = sp1.frequency;
            double f2 = sp2.frequency;
            return f1 > f2 ? -1 : f1 == f2 ? 0 : 1;
        }
    }


    /**
     * Copy of one frame: peaks has every bin below the cut-off, strongPeaks the strong ones by
     * descending level, and maximum the largest level among peaks.
     */
    public static class AnalysisResult
    {

        public double maximum;
        public List<SpectrumBin> peaks;
        public List<SpectrumBin> strongPeaks;
    }


    /**
     * One matched peak pair: ratio holds the implied fundamental, freqA and binA the higher peak
     * as harmonic nA, and freqB and binB the lower peak as harmonic nB. Sorting is ascending by
     * fundamental.
     */
    private static class HarmonicCandidate
        implements Comparable<HarmonicCandidate>
    {

        @Override
        public int compareTo(HarmonicCandidate rr)
        {
            double a = ratio;
            double a1 = rr.ratio;
            return a < a1 ? -1 : a > a1 ? 1 : 0;
        }

        public double ratio = 0.0D;
        public double freqA = 0.0D;
        public double freqB = 0.0D;
        public int nA = 0;
        public int nB = 0;
        public int binA;
        public int binB;

        public HarmonicCandidate(double r, double fa, double fb, int na, int nb, int ba, int bb)
        {
            ratio = r;
            freqA = fa;
            freqB = fb;
            nA = na;
            nB = nb;
            binA = ba;
            binB = bb;
        }
    }


    /**
     * Votes for one note index: the count of distinct harmonic-number pairs, their summed and mean
     * fundamental, and, per harmonic number, the peak that supplied it. compareTo orders by
     * ascending count.
     */
    private static class PitchCluster
        implements Comparable<PitchCluster>
    {

        @Override
        public int compareTo(PitchCluster pc)
        {
            return count - pc.count;
        }

        public int noteIndex = 0;
        public int count = 0;
        public double average = 0.0D;
        public double total = 0.0D;
        SparseArray<PeakRef> bins = new SparseArray<>();
        Set<Pair<Integer, Integer>> pairs = new HashSet<>();

        PitchCluster(int noteIndex, double total, int count)
        {
            this.noteIndex = noteIndex;
            this.count = count;
            this.average = total;
            this.total = total;
            if(count > 1)
                average = total / (double)count;
        }
    }


    /**
     * Frequency and bin of one harmonic in a cluster; every assignment shown gives magnitude a
     * frequency.
     */
    private static class PeakRef
    {

        PeakRef(double magnitude, int index)
        {
            this.magnitude = magnitude;
            bin = index;
        }

        public double magnitude = 0.0D;
        public int bin = 0;
    }


    /**
     * One matched harmonic of a note: its number, the bin it was found in, and the weight it added
     * to the note's strength.
     */
    public static class Partial
    {

        public int harmonic = 0;
        public double weight = 0.0D;
        public int partialBin = 0;
    }


    /**
     * One spectrum bin, sorted by descending level. marked and decayLevel record that the sliding
     * average in detect counted this bin at a reduced value, and what that value was.
     */
    private static class SpectrumBin
        implements Comparable<SpectrumBin>
    {

        @Override
        public int compareTo(SpectrumBin sp)
        {
            double c1 = level;
            double c2 = sp.level;
            return c1 > c2 ? -1 : c1 < c2 ? 1 : 0;
        }

        public int index = -1;
        public double frequency = 0.0D;
        public double level = 0.0D;
        public int marked = 0;
        public double decayLevel = 0.0D;

        public SpectrumBin(int index, double frequency, double level)
        {
            this.index = index;
            this.frequency = frequency;
            this.level = level;
        }
    }


    /**
     * A reduced fraction numerator/denominator, with its value and the relative error nearestRatio
     * accepts for it.
     */
    private static class IntervalRatio
        implements Comparable<IntervalRatio>
    {

        @Override
        public int compareTo(IntervalRatio ir)
        {
            double c1 = value;
            double c2 = ir.value;
            return c1 < c2 ? -1 : c1 > c2 ? 1 : 0;
        }

        public int numerator = 0;
        public int denominator = 0;
        public double value = 0.0D;
        public double tolerance = 0.01D;

        public IntervalRatio(int num, int den)
        {
            numerator = num;
            denominator = den;
            value = (double)num / den;
        }
    }


    /**
     * A detected note with the figures its score is built from; compareTo orders by ascending
     * score.
     */
    public static class PitchNote
        implements Comparable<PitchNote>
    {

        @Override
        public int compareTo(PitchNote pn)
        {
            double a = score;
            double a1 = pn.score;
            return a < a1 ? -1 : a > a1 ? 1 : 0;
        }

        /**
         * score = strength × f × decay × (1 + partials/100) × (1 + sustain/130), where f is 1 up
         * to 523.25 Hz and 0.1443·ln(freq) + 0.0969 above, which is about 1 at 523.25 Hz and rises
         * by 0.1 per doubling. Example: strength 200, 440 Hz, decay 0.8, 5 partials and sustain 13
         * give 200 × 0.8 × 1.05 × 1.1 = 184.8.
         */
        private void computeScore()
        {
            double fmod = strength;
            double freq = frequency;
            score = (freq > 523.25D ? fmod * (Math.log(freq) * 0.144269504088899D + 0.0968643403744005D) : fmod) * decay
                    * (partials.size() / 100.0F + 1.0F) * (sustain / 130.0F + 1.0F);
        }

        /**
         * peak is the harmonic number of the loudest partial. The score is refreshed from the new
         * values together with whatever partials and sustain are already present.
         */
        public void setValues(double freq, double totalHarmonicLevel, double decayLevel, int peakHarmonic)
        {
            frequency = freq;
            strength = totalHarmonicLevel;
            decay = decayLevel;
            peak = peakHarmonic;
            computeScore();
        }

        /**
         * Folds pr into this note. When pr starts at a lower harmonic, its partials below this
         * note's first are put in front of harmonics, each one reducing gap by 1, and first takes
         * pr's value. decay and sustain become the larger of the two, and the score is not
         * recomputed here.
         */
        public void merge(PitchNote pr, List<Partial> harmonics)
        {
            if(pr.first < first)
            {
                List<Partial> tmp = new ArrayList<>();
                int pr_harmonics = pr.partials.size();
                for(int i = 0; i < pr_harmonics; i++)
                {
                    Partial hi = pr.partials.get(i);
                    if(hi.harmonic >= first)
                        break;
                    tmp.add(hi);
                    gap--;
                }

                if(tmp.size() > 0)
                {
                    int harmonics_tail = harmonics.size();
                    for(int i = 0; i < harmonics_tail; i++)
                        tmp.add(harmonics.get(i));

                    harmonics.clear();
                    harmonics.addAll(tmp);
                }
                first = pr.first;
            }
            double prDecay = pr.decay;
            if(prDecay > decay)
                decay = prDecay;
            int prSustain = pr.sustain;
            if(prSustain > sustain)
                sustain = prSustain;
        }

        public boolean selected;
        public double score = 0.0D;
        public double frequency = 0.0D;
        public double strength = 0.0D;
        public double decay = 0.0D;
        /**
         * Count carried over from the frequency entry; in the score, each 13 of sustain adds 10%.
         */
        public int sustain = 0;
        /**
         * First matched harmonic number and the number of harmonics missed after it, both set by
         * buildNote.
         */
        public int first = 0;
        public int bin = -1;
        public int gap = 0;
        /**
         * Set when the note lost a merge; such notes are never copied into results.
         */
        boolean suppressed = false;
        public int peak = 0;
        public List<Partial> partials = new ArrayList<>();
    }


    /**
     * Candidate fundamental for the final pass: either a strong bin (kind 0, with bin its index)
     * or a cluster (kind its lowest harmonic number, bin that harmonic's bin, and count its
     * votes).
     */
    private static class FreqEntry
        implements Comparable<FreqEntry>
    {

        /**
         * Returns −1, 0 or 1 by frequency. The count increments on ties are a side effect whose
         * size depends on how often the sort compares the pair.
         */
        @Override
        public int compareTo(FreqEntry fe)
        {
            double a = frequency;
            double a1 = fe.frequency;
            int result = 1;
            if(a == a1)
            {
                count++;
                fe.count++;
            }
            if(a < a1)
                result = -1;
            else
            if(!(a > a1))
                result = 0;
            return result;
        }

        public double frequency = 0.0D;
        public int bin = -1;
        public int kind = 0;
        public int count = 0;

        FreqEntry(double frequency, int bin, int from, int count, boolean flag)
        {
            this.frequency = frequency;
            this.bin = bin;
            kind = from;
            this.count = count;
        }
    }

}
