package com.belvidex.OMeuGinasio.extraservices;

/**
 * A period of the member's extra services, with the totals counted from its payments.
 */
public class PtPeriod implements Comparable<PtPeriod> {

	public Integer idClientesPeriodosSessoes;
	public String dataInicial, dataFinal;
	public Integer active;
	public Integer fk_idTipoPeriodoReserva;
	public Integer numTotalPagamentos;
	/**
	 * Plain ints that start at 0 and are filled in after construction.
	 */
	public int totalSessions, totalReservations, totalInactive;

	public PtPeriod(Integer idClientesPeriodosSessoes, String dataInicial, String dataFinal, Integer active, Integer fk_idTipoPeriodoReserva,
			Integer numTotalPagamentos)
	{
		this.idClientesPeriodosSessoes = idClientesPeriodosSessoes;
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
		this.active = active;
		this.fk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
		this.numTotalPagamentos = numTotalPagamentos;
	}

	/**
	 * The row of the sessions without a period (id 0).
	 */
	public PtPeriod()
	{
		// Id 0, no dates, active 1, so it is shown as active; type 0 and no payments.
		this(0, null, null, 1, 0, 0);
	}

	// newest first; dates are yyyy-MM-dd, so the text order is the date order
	@Override
	public int compareTo(PtPeriod other)
	{
		// A missing start date compares as "", which is lowest, so with the reversed order that
		// period sorts after every dated one.
		String mine = dataInicial == null ? "" : dataInicial;
		String others = other.dataInicial == null ? "" : other.dataInicial;
		return others.compareTo(mine);
	}
}
