/*
 * Holds one row of the period details list as public fields: either a payment of a session or a
 * reservation made without one. The full constructor sets every field except idOpcoesReserva and
 * fk_idTiposReserva, which stay 0 until assigned. The two shorter constructors fill the fields
 * that a loose or other-type reservation has no value for with fixed defaults.
 */
package com.belvidex.OMeuGinasio.extraservices;

/**
 * A payment of a session (or a reservation without payment) as shown in the period details.
 */
public class PtPayment {

	public Integer idPagamentoSessoes;
	public Integer idClientesPeriodosSessoes;
	public Integer duracao;
	public Integer numFuncionarioAtribuidorSessao;
	public String dataRegisto;
	public String estado;
	public String dataSessao;
	public Integer idProfSessao;
	public String profSessao;
	public String dataInativacao;
	// 0 ordinary, 1 copy kept in the previous period, 2 copy in the period it was carried to
	public Integer transferKind;
	public String previousPeriod;
	public String sentTo;
	public Integer fk_idOrigemReservas;
	public String origemReserva;
	public Integer fk_idTipoPeriodoReserva;
	public String descricaoOpcaoReserva;
	/**
	 * Plain ints, so they read 0 unless assigned; goToConfirmSession passes them on in its bundle
	 * as they are.
	 */
	public int idOpcoesReserva, fk_idTiposReserva;

	public PtPayment(Integer idPagamentoSessoes, Integer idClientesPeriodosSessoes, Integer duracao, Integer numFuncionarioAtribuidorSessao,
			String dataRegisto, String estado, String dataSessao, Integer idProfSessao, String profSessao, String dataInativacao,
			Integer transferKind, String previousPeriod, String sentTo, Integer fk_idOrigemReservas, String origemReserva,
			Integer fk_idTipoPeriodoReserva, String descricaoOpcaoReserva)
	{
		this.idPagamentoSessoes = idPagamentoSessoes;
		this.idClientesPeriodosSessoes = idClientesPeriodosSessoes;
		this.duracao = duracao;
		this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
		this.dataRegisto = dataRegisto;
		this.estado = estado;
		this.dataSessao = dataSessao;
		this.idProfSessao = idProfSessao;
		this.profSessao = profSessao;
		this.dataInativacao = dataInativacao;
		this.transferKind = transferKind;
		this.previousPeriod = previousPeriod;
		this.sentTo = sentTo;
		this.fk_idOrigemReservas = fk_idOrigemReservas;
		this.origemReserva = origemReserva;
		this.fk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
		this.descricaoOpcaoReserva = descricaoOpcaoReserva;
	}

	/**
	 * A personal-training session booked without a payment (loose reservation).
	 */
	public PtPayment(Integer duracao, Integer numFuncionarioAtribuidorSessao, Integer idProfSessao, String estado, String profSessao,
			String dataSessao, Integer fk_idOrigemReservas)
	{
		// Sets 0 for the payment and period ids, no registration date, transferKind 0, an empty
		// origin text and period type 1, the type that ListLooseReservations answers with the
		// loose list.
		this(0, 0, duracao, numFuncionarioAtribuidorSessao, null, estado, dataSessao, idProfSessao,
				profSessao, "null", 0, null, null, fk_idOrigemReservas, "", 1, null);
	}

	/**
	 * A reservation of another type (not personal training), grouped by its period type.
	 */
	public PtPayment(Integer idPagamentoSessoes, String descricaoOpcaoReserva, Integer numFuncionarioAtribuidorSessao, Integer idProfSessao,
			String estado, String profSessao, String dataSessao, Integer fk_idOrigemReservas)
	{
		// Keeps the given payment id but sets the period id, duration and period type to 0; the
		// grouping by type comes from the typeId passed to addOtherReservation, not from this
		// object.
		this(idPagamentoSessoes, 0, 0, numFuncionarioAtribuidorSessao, null, estado, dataSessao, idProfSessao,
				profSessao, "null", 0, null, null, fk_idOrigemReservas, "", 0, descricaoOpcaoReserva);
	}
}
