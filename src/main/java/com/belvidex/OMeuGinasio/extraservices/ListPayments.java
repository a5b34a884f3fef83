/*
 * Holds one app-wide map from period id to that period's payments, created on the first
 * getSingletonInstance call and dropped by removeSingletonInstance so the next call starts empty.
 * getPayments returns the stored list itself, or a new empty list for an unknown id.
 */
package com.belvidex.OMeuGinasio.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The member's payments by period, filled by VirtualGymPTInfoActivity and read by the period details.
 */
public class ListPayments {

	private static ListPayments singletonInstance;

	private final HashMap<Integer, ArrayList<PtPayment>> paymentsByPeriod = new HashMap<Integer, ArrayList<PtPayment>>();

	public static ListPayments getSingletonInstance()
	{
		if(singletonInstance == null)
			singletonInstance = new ListPayments();

		return singletonInstance;
	}

	public static void removeSingletonInstance()
	{
		singletonInstance = null;
	}

	public void addPeriod(Integer periodId)
	{
		// Replaces any list already stored for the id, so calling it again for a known period
		// empties it.
		paymentsByPeriod.put(periodId, new ArrayList<PtPayment>());
	}

	public void addPayment(Integer periodId, PtPayment payment)
	{
		if(!paymentsByPeriod.containsKey(periodId))
			addPeriod(periodId);

		paymentsByPeriod.get(periodId).add(payment);
	}

	public ArrayList<PtPayment> getPayments(Integer periodId)
	{
		ArrayList<PtPayment> payments = paymentsByPeriod.get(periodId);
		return payments == null ? new ArrayList<PtPayment>() : payments;
	}
}
