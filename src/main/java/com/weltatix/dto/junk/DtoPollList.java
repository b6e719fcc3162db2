/*
 * Collects DtoPoll entries along with an id-keyed map of evraLio Markers. The list is presized to
 * the capacity passed in, and sortItems reorders it in place using DtoPoll.compareTo.
 */
package com.weltatix.dto.junk;

import app.form.logic.Marker;
import app.serialization.JsonEntity;
import app.token.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DtoPollList extends JsonEntity {
	public final List<DtoPoll> pollList;
	/**
	 * The LinkedHashMap keeps Markers in insertion order; putting an id that is already present
	 * replaces its Marker but keeps its original position.
	 */
	public final Map<Token, Marker> evraLioMap = new LinkedHashMap<>();

	public DtoPollList(int size) {
		pollList = new ArrayList<>(size);
	}

	public void addPoll(DtoPoll dtoPoll) {
		pollList.add(dtoPoll);
	}

	public boolean containsEvraLio(Token evraLioId) {
		return evraLioMap.containsKey(evraLioId);
	}

	public void putEvraLio(Token evraLioId, Marker evraLio) {
		evraLioMap.put(evraLioId, evraLio);
	}

	public void sortItems() {
		Collections.sort(pollList);
	}
}
