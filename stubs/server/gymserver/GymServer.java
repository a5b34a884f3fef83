/*
 * Stand-in for the gym's server (apiUsers.php, apiLeads.php, apiPTServices.php, apiCalendarAndSchedule.php,
 * apiGroupClasses.php, apiNotifications.php): it answers the calls the app makes, with the parameters and reply
 * fields that the app sends and reads. It is not part of the
 * app: tests start it on a free port, and `main` runs it alone on 8080 for the app on a device or emulator.
 *
 * The state lives in memory (the public field `state`), loaded at start from stubs/server/gymserver/data.json,
 * read relative to the working directory (the project root). In that file dates are offsets from today:
 * {"dia": N} becomes today + N days as yyyy-MM-dd, {"dia": N, "hora": "HH:mm"} adds the time as written, and
 * {"min": N} becomes the time of day now + N minutes (HH:mm:00), kept within today.
 * A request goes by its file name and "method" query parameter; GET parameters come from the query, POST bodies
 * are JSON. Every reply is a JSON object computed from the state and the request; refusals carry flag 0 (or the
 * named code) with a Portuguese title and message. The token header is not checked.
 */
package gymserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class GymServer {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final Object NULL = JSONObject.NULL;

    public JSONObject state;
    private final HttpServer http;

    public static GymServer start(int port) {
        try {
            return new GymServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("data.json: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        GymServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gym server stand-in on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    private GymServer(int port) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/gymserver/data.json")), StandardCharsets.UTF_8);
        state = (JSONObject) dates(new JSONObject(text));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            JSONObject p = new JSONObject();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JSONObject b = new JSONObject(body);
                for (String k : names(b)) p.put(k, b.get(k));
            }
            if (uri.getRawQuery() != null)
                for (String kv : uri.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            reply = reply(path.substring(path.lastIndexOf('/') + 1), p.optString("method"), p);
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("title", "Erro").put("message", "Chamada desconhecida: " + uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized JSONObject reply(String file, String method, JSONObject p) throws JSONException {
        switch (file + "?" + method) {
            case "apiUsers.php?login": return login(p);
            case "apiUsers.php?getAllGyms": return ok("successGetAllGyms").put("getAllGyms", list("gyms"));
            case "apiLeads.php?registerLead": return registerLead(p);
            case "apiPTServices.php?getClientPaymentsDataMobile": return clientPayments(p.optString("fk_numSocio"));
            case "apiPTServices.php?addReservationOfPt": return addReservationOfPt(p);
            case "apiCalendarAndSchedule.php?addGenericReservation": return addGenericReservation(p);
            case "apiCalendarAndSchedule.php?getClientSchedule": return schedule(p.optString("fk_numSocio"));
            case "apiNotifications.php?sendNotification": return sendNotification(p);
            case "apiGroupClasses.php?getAllGroupClassesByClientAndProfile": return dayList(p.optString("fk_numSocio"), p.optString("data_atividade"));
            case "apiGroupClasses.php?addPreReservationOfClientToActivityGroupClasses": return addPreReservation(p);
            case "apiGroupClasses.php?uncheckPreReservationOfClientToActivityGroupClasses": return uncheckPreReservation(p);
            case "apiGroupClasses.php?addClientToWaitingListOfGroupClass": return addToWaitingList(p);
            case "apiGroupClasses.php?removeClientFromWaitingListOfGroupClass": return removeFromWaitingList(p);
            case "apiGroupClasses.php?addReservationOfClientToActivityGroupClassesOnLive": return addLiveReservation(p);
            case "apiGroupClasses.php?removeReservationOfClientToActivityGroupClasses": return removeReservation(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(JSONObject p) throws JSONException {
        JSONObject m = find("members", "numSocio", p.optString("numSocio"));
        if (m == null || !m.getString("password").equals(p.optString("password")))
            return refuse("successLogin", 0, "Dados inválidos", "O número de sócio ou a palavra-passe estão errados.");
        JSONArray managers = new JSONArray();
        for (JSONObject g : each(m.getJSONArray("managers")))
            managers.put(new JSONObject().put("tipo", g.getInt("tipo")).put("fk_numFuncionario", g.getInt("fk_numFuncionario"))
                    .put("nickname", nickname(g.get("fk_numFuncionario"), "")));
        return ok("successLogin").put("accessToken", UUID.randomUUID().toString()).put("numSocio", m.getString("numSocio"))
                .put("numGestorCliente", m.get("numGestorCliente")).put("managers", managers);
    }

    private JSONObject registerLead(JSONObject p) throws JSONException {
        String k = "successRegisterLead";
        if (p.optString("nome").trim().isEmpty())
            return refuse(k, 0, "Nome em falta", "Indique o seu nome.");
        if (!p.optString("email").contains("@"))
            return refuse(k, 0, "E-mail inválido", "Indique um endereço de e-mail válido.");
        if (!p.optString("numeroTelemovel").trim().matches("\\d{9}"))
            return refuse(k, 0, "Telemóvel inválido", "O número de telemóvel deve ter 9 dígitos.");
        // With no gyms at all the app cannot pick one, so any id passes; otherwise it must be a listed gym.
        if (list("gyms").length() > 0 && find("gyms", "idGinasio", p.optInt("idGinasio")) == null)
            return refuse(k, 0, "Ginásio inválido", "Escolha o ginásio onde quer treinar.");
        String code = "VG" + nextId();
        JSONObject lead = new JSONObject(p.toString()).put("codRegisto", code).put("dataRegisto", now().format(DATE_TIME));
        lead.remove("method");
        list("leads").put(lead);
        return ok(k).put("codRegisto", code).put("title", "Registo efetuado")
                .put("message", "O seu código de registo é " + code + ". Apresente-o na receção do ginásio.");
    }

    private JSONObject sendNotification(JSONObject p) throws JSONException {
        if (p.optString("mensagem").trim().isEmpty())
            return refuse("successSendNotification", 0, "Mensagem vazia", "Escreva a mensagem antes de enviar.");
        list("notifications").put(new JSONObject().put("id", nextId()).put("fk_numSocio", p.optString("fk_numSocio"))
                .put("fk_numFuncionario", p.optString("fk_numFuncionario")).put("mensagem", p.optString("mensagem"))
                .put("data", now().format(DATE_TIME)));
        return ok("successSendNotification");
    }

    // ---------------------------------------------------------------- extra services

    private JSONObject clientPayments(String numSocio) throws JSONException {
        JSONObject r = ok("successGetClientPaymentsData").put("filters", filters())
                .put("typeOfReservation", list("reservationTypes")).put("options", list("options"));
        JSONArray periods = new JSONArray(), payments = new JSONArray(), others = new JSONArray();
        for (JSONObject per : all("periods", "numSocio", numSocio)) {
            int id = per.getInt("idClientesPeriodosSessoes");
            periods.put(new JSONObject().put("idClientesPeriodosSessoes", id)
                    .put("dataInicial", per.getString("dataInicial")).put("dataFinal", per.getString("dataFinal"))
                    .put("active", per.getString("dataFinal").compareTo(today()) >= 0 ? 1 : 0)
                    .put("fk_idTipoPeriodoReserva", per.getInt("fk_idTipoPeriodoReserva"))
                    .put("numTotalPagamentos", all("payments", "fk_idClientesPeriodosSessoes", id).size()));
        }
        for (JSONObject pay : all("payments", "numSocio", numSocio)) {
            int type = find("periods", "idClientesPeriodosSessoes", pay.get("fk_idClientesPeriodosSessoes")).getInt("fk_idTipoPeriodoReserva");
            JSONObject x = new JSONObject();
            for (String k : new String[]{"fk_idClientesPeriodosSessoes", "idPagamentoSessoes", "duracao", "numFuncionarioAtribuidorSessao",
                    "dataRegisto", "dataSessao", "dataInativacao", "numFuncionarioSessao", "fk_idOrigemReservas"})
                x.put(k, pay.has(k) ? pay.get(k) : NULL);
            x.put("fk_idTipoPeriodoReserva", type).put("periodoAnterior", pay.optInt("periodoAnterior"))
                    .put("active", pay.optInt("active", 1)).put("fk_idReservasSessoesPT", pay.optInt("fk_idReservasSessoesPT"))
                    .put("nicknameFuncSessao", nickname(x.get("numFuncionarioSessao"), NULL));
            JSONObject origin = find("origins", "id", x.get("fk_idOrigemReservas"));
            x.put("origemReserva", origin == null ? NULL : origin.get("descricao"));
            if (type == 1) {
                payments.put(x);
            } else {
                JSONObject opt = find("options", "idOpcoesReserva", pay.optInt("idOpcoesReserva"));
                x.put("descricao", opt == null ? NULL : opt.get("textoSenha")).put("idOpcoesReserva", pay.optInt("idOpcoesReserva"))
                        .put("fk_idTiposReserva", opt == null ? 0 : opt.getInt("fk_idTiposReserva"));
                others.put(x);
            }
        }
        JSONArray loose = new JSONArray(), other = new JSONArray();
        for (JSONObject l : all("looseReservations", "numSocio", numSocio)) {
            JSONObject x = new JSONObject(l.toString()).put("nickname", nickname(l.get("fk_numFuncionario"), ""));
            x.remove("numSocio");
            loose.put(x);
        }
        for (JSONObject o : all("otherReservations", "numSocio", numSocio)) {
            JSONObject opt = find("options", "idOpcoesReserva", o.optInt("idOpcoesReserva"));
            other.put(new JSONObject().put("idPagamentoSessoes", o.optInt("idPagamentoSessoes"))
                    .put("descricaoOpcaoReserva", opt == null ? "" : opt.getString("textoSenha"))
                    .put("fk_numFuncionarioAtribuidor", o.get("fk_numFuncionarioAtribuidor"))
                    .put("fk_numFuncionario", o.get("fk_numFuncionario")).put("nickname", nickname(o.get("fk_numFuncionario"), ""))
                    .put("data_reserva", o.getString("data_reserva")).put("idTipoPeriodoReserva", o.getInt("idTipoPeriodoReserva")));
        }
        return r.put("clientPeriods", periods).put("clientPayments", payments).put("clientOtherPayments", others)
                .put("looseReservations", loose).put("otherReservation", other);
    }

    /** Filter 1: period state, type 1 = options (tick boxes); filter 2: period dates, type 2 = date range. */
    private static JSONArray filters() throws JSONException {
        JSONArray states = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Ativos").put("selected", false))
                .put(new JSONObject().put("id", 2).put("desc", "Inativos").put("selected", false));
        return new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", "Estado").put("type", 1).put("order", 1).put("listOptions", states))
                .put(new JSONObject().put("id", 2).put("desc", "Datas").put("type", 2).put("order", 2).put("listOptions", new JSONArray()));
    }

    private JSONObject addReservationOfPt(JSONObject p) throws JSONException {
        String k = "successAddReservationOfPt";
        JSONObject pay = find("payments", "idPagamentoSessoes", p.optInt("idPagamento"));
        String why = paymentRefusal(pay, p.optString("fk_numSocio"), p.optString("dataSessao"));
        if (why != null)
            return refuse(k, 0, "Sessão não marcada", why);
        reserve(pay, p.optString("dataSessao"), p.optString("fk_numFuncionario"));
        if (p.optInt("duracao") > 0)
            pay.put("duracao", p.optInt("duracao"));
        return ok(k);
    }

    private JSONObject addGenericReservation(JSONObject p) throws JSONException {
        String k = "successAddGenericReservation";
        JSONObject pay = find("payments", "idPagamentoSessoes", p.optInt("idPagamento"));
        String why = paymentRefusal(pay, p.optString("fk_numSocio"), p.optString("data_reserva"));
        if (why != null)
            return refuse(k, 0, "Reserva não efetuada", why);
        JSONObject opt = find("options", "idOpcoesReserva", p.optInt("fk_idOpcoesReserva"));
        JSONObject per = find("periods", "idClientesPeriodosSessoes", pay.get("fk_idClientesPeriodosSessoes"));
        if (opt == null || opt.getInt("fk_idTiposPeriodoReserva") != per.getInt("fk_idTipoPeriodoReserva"))
            return refuse(k, 0, "Opção inválida", "Escolha uma opção deste serviço.");
        reserve(pay, p.optString("data_reserva"), p.optString("fk_numFuncionario"));
        pay.put("idOpcoesReserva", opt.getInt("idOpcoesReserva"));
        return ok(k);
    }

    /** Why the member may not book this payment at dateTime (yyyy-MM-dd HH:mm[:ss]), or null. */
    private String paymentRefusal(JSONObject pay, String numSocio, String dateTime) throws JSONException {
        if (pay == null || !pay.getString("numSocio").equals(numSocio))
            return "Esta sessão não pertence ao sócio.";
        if (pay.optInt("active", 1) == 0)
            return "Esta sessão está inativa.";
        if (pay.optInt("fk_idReservasSessoesPT") > 0)
            return "Esta sessão já está marcada.";
        JSONObject per = find("periods", "idClientesPeriodosSessoes", pay.get("fk_idClientesPeriodosSessoes"));
        String day = dateTime.length() >= 10 ? dateTime.substring(0, 10) : "";
        if (day.compareTo(per.getString("dataInicial")) < 0 || day.compareTo(per.getString("dataFinal")) > 0)
            return "A data escolhida está fora do período de " + shown(per.getString("dataInicial")) + " a " + shown(per.getString("dataFinal")) + ".";
        return null;
    }

    private void reserve(JSONObject pay, String dateTime, String numFuncionario) throws JSONException {
        Object teacher = numFuncionario.matches("\\d+") ? (Object) Integer.valueOf(numFuncionario) : NULL;
        pay.put("fk_idReservasSessoesPT", nextId()).put("dataSessao", dateTime.substring(0, Math.min(16, dateTime.length())))
                .put("numFuncionarioSessao", teacher).put("fk_idOrigemReservas", 1);
    }

    // ---------------------------------------------------------------- group classes

    /** The day's classes as the member sees them (also the "getAllGroupClassesByClientAndProfile" object of reloads). */
    private JSONObject dayList(String numSocio, String day) throws JSONException {
        List<JSONObject> classes = all("classes", "data_atividade", day);
        classes.sort(Comparator.comparing(c -> c.optString("hora")));
        JSONArray items = new JSONArray();
        String opens = null;
        for (JSONObject c : classes) {
            items.put(classItem(c, numSocio));
            if (c.has("abreReservas") && (opens == null || c.getString("abreReservas").compareTo(opens) > 0))
                opens = c.getString("abreReservas");
        }
        JSONObject member = find("members", "numSocio", numSocio);
        JSONObject s = state.getJSONObject("settings");
        JSONObject r = ok("successGetAllGroupClassesByClientAndProfile").put("getAllGroupClassesMap", items)
                .put("dataBloqueioPreReservasMobile", opens == null ? NULL : opens)
                .put("idGinasio", member == null ? NULL : member.get("idGinasio"));
        for (String k : names(s))
            r.put(k, s.get(k));
        return r;
    }

    private JSONObject classItem(JSONObject c, String numSocio) throws JSONException {
        String id = c.getString("id_funcionariosAtividadesGrupo");
        JSONObject it = new JSONObject(c.toString());
        it.remove("abreReservas");
        int present = bookings(id, 0).size(), online = bookings(id, 1).size();
        it.put("professorResponsavel", nickname(c.get("numFuncionario"), ""))
                .put("totalPreReservas", String.valueOf(present)).put("totalReservas", String.valueOf(present))
                .put("totalReservasOnline", String.valueOf(online));
        JSONObject mine = booking(id, numSocio, 0), live = booking(id, numSocio, 1);
        JSONObject waiting = waiting(id, numSocio);
        // When booking opens is the app's to tell, from dataBloqueioPreReservasMobile
        String[] why = blocked(c, false);
        boolean full = isFull(c);
        it.put("dataRegistoReserva", mine == null ? NULL : mine.get("dataRegisto"))
                .put("canPreReservateGroupClassNow", why == null)
                .put("canPreReservateGroupClassNowMessage", why == null ? "" : why[2])
                .put("showWaitingListButton", mine == null && full && !started(c))
                .put("idPreReservasListaEspera", waiting == null ? 0 : waiting.getInt("idPreReservasListaEspera"))
                .put("canGoLive", c.getJSONArray("liveLinks").length() > 0 && c.optInt("lotacaoTotalOnline") > 0)
                .put("fk_idReservasAtividadeGrupoLive", live == null ? 0 : live.getInt("idReservasAtividadesGrupo"))
                .put("dataRegistoReservaLive", live == null ? NULL : live.get("dataRegisto"));
        return it;
    }

    /** {code, title, message} when nobody can book the class in person now, else null. */
    private String[] blocked(JSONObject c, boolean opensLater) throws JSONException {
        String name = c.getString("nomeAtividade");
        if (c.optInt("lotacaoTotalPreReservas") <= 0)
            return new String[]{"0", "Reserva indisponível", "A aula de " + name + " não aceita reservas presenciais."};
        if (started(c))
            return new String[]{"4", "Aula já iniciada", "A aula de " + name + " já começou."};
        if (opensLater && c.has("abreReservas") && c.getString("abreReservas").compareTo(today()) > 0)
            return new String[]{"0", "Reservas fechadas", "As reservas para a aula de " + name + " abrem a " + shown(c.getString("abreReservas")) + "."};
        if (isFull(c))
            return new String[]{"2", "Aula lotada", "A aula de " + name + " está lotada. Pode entrar na lista de espera."};
        return null;
    }

    private JSONObject addPreReservation(JSONObject p) throws JSONException {
        String k = "successAddPreReservationOfClientToActivityGroupClasses", numSocio = p.optString("fk_numSocio");
        JSONObject c = find("classes", "id_funcionariosAtividadesGrupo", p.optString("idFuncionariosAtividadesGrupo"));
        if (c == null)
            return refuse(k, 0, "Aula inexistente", "Esta aula já não existe.");
        String id = c.getString("id_funcionariosAtividadesGrupo");
        if (booking(id, numSocio, 0) != null)
            return refuse(k, 0, "Reserva existente", "Já tem lugar na aula de " + c.getString("nomeAtividade") + ".");
        String[] why = blocked(c, true);
        if (why != null)
            return refuse(k, Integer.parseInt(why[0]), why[1], why[2]);
        int limit = state.getJSONObject("settings").optInt("limiteMinutosPreReservasConsecutivas");
        for (JSONObject b : all("classBookings", "numSocio", numSocio)) {
            JSONObject other = find("classes", "id_funcionariosAtividadesGrupo", b.get("idFuncionariosAtividadesGrupo"));
            if (b.optInt("live") == 0 && other != null && Math.abs(Duration.between(start(other), start(c)).toMinutes()) < limit)
                return refuse(k, 3, "Reservas seguidas", "Já tem a aula de " + other.getString("nomeAtividade")
                        + " a menos de " + limit + " minutos desta.");
        }
        list("classBookings").put(newBooking(id, numSocio, 0));
        JSONObject waiting = waiting(id, numSocio);
        if (waiting != null)
            remove("waitingList", waiting);
        return ok(k);
    }

    private JSONObject uncheckPreReservation(JSONObject p) throws JSONException {
        JSONObject b = booking(p.optString("idFuncionariosAtividadesGrupo"), p.optString("fk_numSocio"), 0);
        if (b == null)
            return refuse("successUncheckPreReservationOfClientToActivityGroupClasses", 0, "Sem reserva", "Não tem reserva nesta aula.");
        remove("classBookings", b);
        return ok("successUncheckPreReservationOfClientToActivityGroupClasses");
    }

    private JSONObject addToWaitingList(JSONObject p) throws JSONException {
        String k = "successAddClientToWaitingListOfGroupClass", numSocio = p.optString("fk_numSocio");
        JSONObject c = find("classes", "id_funcionariosAtividadesGrupo", p.optString("idFuncionariosAtividadesGrupo"));
        if (c == null)
            return refuse(k, 0, "Aula inexistente", "Esta aula já não existe.");
        String id = c.getString("id_funcionariosAtividadesGrupo");
        if (booking(id, numSocio, 0) != null)
            return refuse(k, 0, "Reserva existente", "Já tem lugar nesta aula.");
        if (!isFull(c) || started(c))
            return refuse(k, 0, "Lista de espera indisponível", "Só pode entrar na lista de espera de uma aula lotada que ainda não começou.");
        if (waiting(id, numSocio) != null)
            return refuse(k, 0, "Lista de espera", "Já está na lista de espera desta aula.");
        int wid = nextId();
        list("waitingList").put(new JSONObject().put("idPreReservasListaEspera", wid).put("idFuncionariosAtividadesGrupo", id)
                .put("numSocio", numSocio).put("dataRegisto", now().format(DATE_TIME)));
        return ok(k).put("idPreReservasListaEspera", wid);
    }

    private JSONObject removeFromWaitingList(JSONObject p) throws JSONException {
        JSONObject w = find("waitingList", "idPreReservasListaEspera", p.optInt("idPreReservasListaEspera"));
        if (w == null)
            return refuse("successRemoveClientFromWaitingListOfGroupClass", 0, "Lista de espera", "Não está na lista de espera desta aula.");
        remove("waitingList", w);
        return ok("successRemoveClientFromWaitingListOfGroupClass");
    }

    private JSONObject addLiveReservation(JSONObject p) throws JSONException {
        String k = "successAddReservationOfClientToActivityGroupClassesOnLive", numSocio = p.optString("numSocio");
        JSONObject c = find("classes", "id_funcionariosAtividadesGrupo", p.optString("idFuncionariosAtividadesGrupo"));
        String why = null;
        if (c == null || c.getJSONArray("liveLinks").length() == 0 || c.optInt("lotacaoTotalOnline") <= 0)
            why = "Esta aula não tem transmissão online.";
        else if (now().isAfter(start(c).plusMinutes(minutes(c))))
            why = "A aula de " + c.getString("nomeAtividade") + " já terminou.";
        else if (booking(c.getString("id_funcionariosAtividadesGrupo"), numSocio, 1) == null) {
            if (bookings(c.getString("id_funcionariosAtividadesGrupo"), 1).size() >= c.optInt("lotacaoTotalOnline"))
                why = "Já não há lugares online na aula de " + c.getString("nomeAtividade") + ".";
            else
                list("classBookings").put(newBooking(c.getString("id_funcionariosAtividadesGrupo"), numSocio, 1));
        }
        if (why != null)
            return refuse(k, 0, "Reserva online", why).put("messageAddReservationOfClientToActivityGroupClassesOnLive", why);
        boolean open = !now().isBefore(start(c).minusMinutes(15));
        JSONObject r = ok(k).put("openLive", open ? 1 : 0);
        if (p.has("reloadItemsForTheDay"))
            r.put("getAllGroupClassesByClientAndProfile", dayList(numSocio, c.getString("data_atividade")));
        return r;
    }

    private JSONObject removeReservation(JSONObject p) throws JSONException {
        String k = "successRemoveReservationOfClientToActivityGroupClasses", numSocio = p.optString("fk_numSocio");
        JSONObject b = find("classBookings", "idReservasAtividadesGrupo", p.optInt("idReservasAtividadesGrupo"));
        if (b == null || !b.getString("numSocio").equals(numSocio))
            return refuse(k, 0, "Sem reserva", "Esta reserva já não existe.");
        remove("classBookings", b);
        JSONObject c = find("classes", "id_funcionariosAtividadesGrupo", b.get("idFuncionariosAtividadesGrupo"));
        JSONObject r = ok(k);
        if (p.has("reloadItemsForTheDay") && c != null)
            r.put("getAllGroupClassesByClientAndProfile", dayList(numSocio, c.getString("data_atividade")));
        return r;
    }

    /** The member's in-person bookings of classes from today on, by start. */
    private JSONObject schedule(String numSocio) throws JSONException {
        List<JSONObject> booked = new ArrayList<>();
        for (JSONObject b : all("classBookings", "numSocio", numSocio)) {
            JSONObject c = find("classes", "id_funcionariosAtividadesGrupo", b.get("idFuncionariosAtividadesGrupo"));
            if (b.optInt("live") == 0 && c != null && c.getString("data_atividade").compareTo(today()) >= 0)
                booked.add(new JSONObject().put("b", b).put("c", c));
        }
        booked.sort(Comparator.comparing(x -> start(x.optJSONObject("c"))));
        JSONArray out = new JSONArray();
        for (JSONObject x : booked) {
            JSONObject b = x.getJSONObject("b"), c = x.getJSONObject("c");
            String id = c.getString("id_funcionariosAtividadesGrupo");
            JSONObject info = new JSONObject().put("estudio", c.getString("localAtividade")).put("descricao_breve", c.getString("descricao_breve"))
                    .put("cals", c.getString("gasto_calorico")).put("intensidade", 1 + List.of("I", "II", "III", "IV").indexOf(c.getString("code")))
                    .put("nome_imagem", c.getString("nome_imagem")).put("numFuncionario", c.get("numFuncionario"));
            String present = String.valueOf(bookings(id, 0).size());
            JSONObject reserves = new JSONObject().put("totalPreReservas", present).put("lotacaoPreReservas", c.getString("lotacaoTotalPreReservas"))
                    .put("totalReservas", present).put("lotacaoTotal", c.getString("lotacaoTotal"))
                    .put("totalReservasOnline", String.valueOf(bookings(id, 1).size())).put("lotacaoTotalOnline", c.getString("lotacaoTotalOnline"))
                    .put("professoresSecundarios", c.getString("professoresSecundarios")).put("dataInicio", start(c).format(DATE_TIME))
                    .put("modoPreReserva", String.valueOf(state.getJSONObject("settings").optInt("modoPreReserva")))
                    .put("data_registo", b.getString("dataRegisto"));
            out.put(new JSONObject().put("id", id).put("label1", c.getString("nomeAtividade")).put("label2", nickname(c.get("numFuncionario"), ""))
                    .put("hour", c.getString("hora").substring(0, 5)).put("duration", c.getString("duracao"))
                    .put("info", info).put("reservesInfo", reserves));
        }
        return ok("successGetClientSchedule").put("schedule", out);
    }

    private List<JSONObject> bookings(String classId, int live) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : all("classBookings", "idFuncionariosAtividadesGrupo", classId))
            if (b.optInt("live") == live) out.add(b);
        return out;
    }

    private JSONObject booking(String classId, String numSocio, int live) throws JSONException {
        for (JSONObject b : bookings(classId, live))
            if (b.getString("numSocio").equals(numSocio)) return b;
        return null;
    }

    /** The member's waiting-list entry for the class (one at most), or null. */
    private JSONObject waiting(String classId, String numSocio) throws JSONException {
        for (JSONObject w : all("waitingList", "idFuncionariosAtividadesGrupo", classId))
            if (w.getString("numSocio").equals(numSocio)) return w;
        return null;
    }

    private JSONObject newBooking(String classId, String numSocio, int live) throws JSONException {
        return new JSONObject().put("idReservasAtividadesGrupo", nextId()).put("idFuncionariosAtividadesGrupo", classId)
                .put("numSocio", numSocio).put("live", live).put("dataRegisto", now().format(DATE_TIME));
    }

    private boolean isFull(JSONObject c) throws JSONException {
        int cap = c.optInt("lotacaoTotalPreReservas");
        return cap > 0 && bookings(c.getString("id_funcionariosAtividadesGrupo"), 0).size() >= cap;
    }

    private static boolean started(JSONObject c) {
        return !now().isBefore(start(c));
    }

    private static LocalDateTime start(JSONObject c) {
        return LocalDateTime.parse(c.optString("data_atividade") + " " + c.optString("hora"), DATE_TIME);
    }

    private static int minutes(JSONObject c) {
        return Integer.parseInt(c.optString("duracao").replace("'", "").trim());
    }

    // ---------------------------------------------------------------- state helpers

    private JSONArray list(String key) throws JSONException {
        return state.getJSONArray(key);
    }

    private static List<JSONObject> each(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** Entries of state[key] whose field equals value (compared as text, so 201 matches "201"). */
    private List<JSONObject> all(String key, String field, Object value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : each(list(key)))
            if (o.has(field) && o.optString(field).equals(String.valueOf(value))) out.add(o);
        return out;
    }

    private JSONObject find(String key, String field, Object value) throws JSONException {
        List<JSONObject> found = all(key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private void remove(String key, JSONObject o) throws JSONException {
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++)
            if (a.get(i) == o) { a.remove(i); return; }
    }

    private Object nickname(Object numFuncionario, Object absent) throws JSONException {
        JSONObject t = find("teachers", "numFuncionario", numFuncionario);
        return t == null ? absent : t.get("nickname");
    }

    private int nextId() throws JSONException {
        int id = state.getInt("nextId");
        state.put("nextId", id + 1);
        return id;
    }

    private static JSONObject ok(String key) throws JSONException {
        return new JSONObject().put(key, 1);
    }

    private static JSONObject refuse(String key, int code, String title, String message) throws JSONException {
        return new JSONObject().put(key, code).put("title", title).put("message", message);
    }

    private static List<String> names(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String shown(String day) {
        return LocalDate.parse(day).format(SHOWN);
    }

    /** Turns the data file's day and minute offsets into dates and times (see the top comment). */
    private static Object dates(Object v) throws JSONException {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, dates(a.get(i)));
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has("dia") && o.length() <= 2)
                return LocalDate.now().plusDays(o.getInt("dia")) + (o.has("hora") ? " " + o.getString("hora") : "");
            if (o.has("min") && o.length() == 1) {
                LocalDateTime t = now().plusMinutes(o.getInt("min"));
                LocalTime time = t.toLocalDate().isAfter(LocalDate.now()) ? LocalTime.of(23, 59)
                        : t.toLocalDate().isBefore(LocalDate.now()) ? LocalTime.MIDNIGHT : t.toLocalTime();
                return String.format("%02d:%02d:00", time.getHour(), time.getMinute());
            }
            for (String k : names(o)) o.put(k, dates(o.get(k)));
        }
        return v;
    }
}
