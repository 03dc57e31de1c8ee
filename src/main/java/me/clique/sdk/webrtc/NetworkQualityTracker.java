/*
 * Judges the call's network quality from periodic WebRTC stats reports and tells the call listener
 * when quality turns bad or good again. Each addPeerConnectionStat call finds the send and receive
 * ssrc reports and turns their cumulative packet counts into per-report increases through one
 * NetworkCounter per direction. A report is bad if either direction lost more than 30% of its
 * packets. Every five reports the window is judged bad if more than one of them was bad, and the
 * listener hears of it only when that verdict differs from the previous one.
 */
package me.clique.sdk.webrtc;

import android.util.Log;

import me.clique.sdk.CallListener;

import org.webrtc.StatsReport;

public class NetworkQualityTracker
{
	/**
	 * Loss fraction above which a direction counts as bad, compared with lost / (lost +
	 * transmitted) for the packets since the previous report.
	 */
	private static final double BAD_NETWORK_PACKET_PERCENT = 0.3;

	private NetworkCounter recieveQualityTracker = new NetworkCounter();
	private NetworkCounter sendQualityTracker = new NetworkCounter();
	private boolean isNetworkQualityBad = false;
	private int badNetworkCounterInLine = 0;
	private int addingStatCounter = 0;
	private static final String TAG = "NetworkQualityTracker";
	CallListener callListener;

	public NetworkQualityTracker(CallListener callListener)
	{
		this.callListener = callListener;
	}

	public void addPeerConnectionStat(StatsReport[] reports)
	{
		boolean isBadNetworkRecieved = isBadNetworkByDirection(true, reports);
		boolean isBadNetworkSent = isBadNetworkByDirection(false, reports);
		boolean isBad = isBadNetworkRecieved || isBadNetworkSent;
		++addingStatCounter;
		if (isBad) {
			++badNetworkCounterInLine;
		}
		final int adddingStatsCountThreshold = 5;
		if (addingStatCounter == adddingStatsCountThreshold) {
			// Example: reports bad, good, bad, good, good give a count of 2, which is above 1, so
			// the window is bad; a single bad report in five is not enough.
			boolean isBadNetwork = badNetworkCounterInLine > 1;
			Log.i(TAG, String.format("Bad network packets %d in line of %d and network is bad: %s", badNetworkCounterInLine, addingStatCounter, String.valueOf(isBadNetwork)));
			riseBadNetworkEventIfNeed(isBadNetwork);
			addingStatCounter = 0;
			badNetworkCounterInLine = 0;
		}
	}

	private void riseBadNetworkEventIfNeed(boolean isNetworkBadInLine)
	{
		// Only changes are reported, so the listener never hears the same state twice in a row;
		// the starting state is good, so a good first window raises nothing.
		if (isNetworkQualityBad != isNetworkBadInLine) {
			isNetworkQualityBad = isNetworkBadInLine;
			callListener.onNetworkQualityChanged(isNetworkQualityBad);
		}
	}

	/**
	 * @return isBad if package loss more than 30%
	 */
	private boolean isBadNetworkByDirection(boolean isRecieve, StatsReport[] reports)
	{
		StatsReport ssrc = null;
		for (StatsReport report : reports) {
			// Matches on substrings of the report id; the first matching report is used and any
			// later ones are ignored.
			if (report.id.contains("ssrc") && report.id.contains(isRecieve ? "recv" : "send")) {
				ssrc = report;
				break;
			}
		}
		// A direction with no matching report counts as good.
		if (ssrc == null) return false;

		int packetsLost = 0;
		int packetsTransmited = 0;
		String packetsDirection = isRecieve ? "packetsReceived" : "packetsSent"; //packetsSent or packetsReceived
		NetworkCounter networkQualityTracker = isRecieve ? recieveQualityTracker : sendQualityTracker;

		for (StatsReport.Value value : ssrc.values) {
			if ("packetsLost".equals(value.name)) {
				packetsLost = Integer.parseInt(value.value);
			}
			if (packetsDirection.equals(value.name)) {
				packetsTransmited = Integer.parseInt(value.value);
			}
		}
		networkQualityTracker.setLostPacketCount(packetsLost);
		networkQualityTracker.setTransmittedPacketCount(packetsTransmited);
		boolean isBad = false;
		// This guard checks the cumulative counts read from the report, while the fraction below
		// is built from the increases stored in the counter.
		if (packetsLost>0 && packetsTransmited>0) {
			double lostPacketsInPercent = networkQualityTracker.getLostPacketsFraction();
			isBad = lostPacketsInPercent > BAD_NETWORK_PACKET_PERCENT;
		}
		return isBad;
	}

	private static class NetworkCounter
	{
		private int lostPacketCount = 0;
		private int transmittedPacketCount = 0;
		private int prevLostPacketCount = 0;
		private int prevTransmittedPacketCount = 0;

		public double getLostPacketsFraction()
		{
			int sum = lostPacketCount + transmittedPacketCount;
			// With no lost and no transmitted packets since the previous report, the fraction is
			// 1, as if every packet were lost.
			if (sum == 0) return 1;
			// Example: 40 lost and 60 transmitted since the previous report give 40 / 100 = 0.4,
			// which is above 0.3, so the report is bad.
			double lostPacketsInPercent = (double)lostPacketCount / sum;
			Log.i("BadNetworklost", String.format("transmitted %s, lost %s", transmittedPacketCount, lostPacketCount));
			return lostPacketsInPercent;
		}

		public int getLostPacketCount()
		{
			return lostPacketCount;
		}

		public int getTransmittedPacketCount()
		{
			return transmittedPacketCount;
		}

		public void setLostPacketCount(int lostPacketCount)
		{
			// Keeps only the increase since the previous report, for example 100 then 130 gives
			// 30; a value lower than the previous one, as after a counter restart, is taken whole.
			if (lostPacketCount >= prevLostPacketCount) {
				this.lostPacketCount = lostPacketCount - prevLostPacketCount;
			} else {
				this.lostPacketCount = lostPacketCount;
			}
			this.prevLostPacketCount = lostPacketCount;
		}

		public void setTransmittedPacketCount(int transmittedPacketCount)
		{
			// Same delta rule as for lost packets, kept separately so each count has its own
			// previous value.
			if (transmittedPacketCount >= prevTransmittedPacketCount) {
				this.transmittedPacketCount = transmittedPacketCount - prevTransmittedPacketCount;
			} else {
				this.transmittedPacketCount = transmittedPacketCount;
			}
			this.prevTransmittedPacketCount = transmittedPacketCount;
		}
	}
}
