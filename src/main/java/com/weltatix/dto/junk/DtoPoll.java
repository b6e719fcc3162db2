/*
 * Immutable poll record whose evraLio Marker and blur decoder are decided at construction by an
 * EvraLioBlurFactory. Lists of these records are sorted through compareTo by creationTime, with
 * the comparison reversed.
 */
package com.weltatix.dto.junk;

import app.poll.vote.PollStats;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.message.codec.StringListDecoder;
import app.serialization.JsonEntity;
import app.token.Token;
import app.util.Utils;
import contact.ProtocolMarker;

public class DtoPoll extends JsonEntity implements Comparable<DtoPoll> {
	public transient EvraLioBlurFactory hook;

	public final Token evraLioId;
	public final byte pollType;
	public final Marker evraLio;
	public final StringListDecoder evraLioBlur;
	public final Token pollId;
	public final Token parentPollId;
	public final Token creatorId;
	public final long creationTime;
	public final String facet;
	public final String labels;
	public final Token multicastId;
	public final Token enterpriseId;
	public final PollStats pollResult;

	public DtoPoll(EvraLioBlurFactory blurFactory, Token evraLioId,
		byte pollType, Marker evraLio,
		Token pollId, Token parentPollId, Token creatorId, long creationTime,
		String facet, String labels,
		Token multicastId, Token enterpriseId,
		PollStats pollResult) {
		super();
		this.evraLioId = evraLioId;
		this.pollType = pollType;
		this.pollId = pollId;
		this.parentPollId = parentPollId;
		this.creatorId = creatorId;
		this.creationTime = creationTime;
		this.facet = facet;
		this.labels = labels;
		this.multicastId = multicastId;
		this.enterpriseId = enterpriseId;
		this.pollResult = pollResult;
		// When either enterpriseId or evraLioId is null, the Marker is kept as given and a blur is
		// always requested, whatever isBlurEnabled returns.
		if (enterpriseId == null || evraLioId == null) {
			this.evraLio = evraLio;
			evraLioBlur = new StringListDecoder(
				blurFactory.createBlur(enterpriseId, evraLioId, pollId));
		} else {
			// With both ids present, isBlurEnabled gates both fields together: when it is false,
			// evraLio and evraLioBlur are both null, so readers must handle null for both.
			this.evraLio = blurFactory.isBlurEnabled() ? evraLio : null;
			evraLioBlur = blurFactory.isBlurEnabled() ?
				new StringListDecoder(
					blurFactory.createBlur(enterpriseId, evraLioId, pollId)) : null;
		}
	}

	@Override
	public ProtocolMarker addTo(ProtocolMarker m) {
		throw new NullPointerException();
	}

	@Override
	public int compareTo(DtoPoll o) {
		// Arguments are passed other-first, which reverses compareLong's order; for example, if
		// compareLong orders ascending, a poll created at 200 sorts before one created at 100.
		return Utils.compareLong(o.creationTime, creationTime);
	}

	/**
	 * Supplies blur policy and blur data to the constructor; createBlur may receive a null
	 * enterpriseId or evraLioId when the first constructor branch calls it.
	 */
	public interface EvraLioBlurFactory {
		boolean isBlurEnabled();

		Tagged createBlur(Token enterpriseId, Token evraLioId, Token pollId);
	}
}
