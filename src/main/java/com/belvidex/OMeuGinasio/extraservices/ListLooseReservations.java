package com.belvidex.OMeuGinasio.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reservations outside any period: loose personal-training sessions, and the other types' reservations
 * by period type.
 */
public class ListLooseReservations {

	private static ListLooseReservations singletonInstance;

	private final ArrayList<PtPayment> looseReservations = new ArrayList<PtPayment>();
	private final HashMap<Integer, ArrayList<PtPayment>> otherReservations = new HashMap<Integer, ArrayList<PtPayment>>();

	public static ListLooseReservations getSingletonInstance()
	{
		if(singletonInstance == null)
			singletonInstance = new ListLooseReservations();

		return singletonInstance;
	}

	/**
	 * The next getSingletonInstance starts empty; anyone still holding the old instance keeps its
	 * lists.
	 */
	public static void removeSingletonInstance()
	{
		singletonInstance = null;
	}

	public void addLooseReservation(PtPayment reservation)
	{
		looseReservations.add(reservation);
	}

	public void addOtherReservation(Integer typeId, PtPayment reservation)
	{
		if(!otherReservations.containsKey(typeId))
			otherReservations.put(typeId, new ArrayList<PtPayment>());

		// The list for a type is created on its first reservation.
		otherReservations.get(typeId).add(reservation);
	}

	/**
	 * The reservations shown in the loose-sessions row of a period type: type 1 (personal training) has
	 * the loose reservations, the others their own reservations.
	 */
	public ArrayList<PtPayment> getReservationsOfType(Integer typeId)
	{
		// Type 1 never reads otherReservations, so reservations added with addOtherReservation(1,
		// ...) are never returned here.
		if(typeId == 1)
			return looseReservations;

		ArrayList<PtPayment> reservations = otherReservations.get(typeId);
		// Returns the stored list itself, so changing it changes the store. An unknown type gets a
		// fresh empty list that is not stored.
		return reservations == null ? new ArrayList<PtPayment>() : reservations;
	}
}
