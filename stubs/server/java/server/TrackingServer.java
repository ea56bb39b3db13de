/*
 * STAND-IN for the fleet-tracking server that the app talks to. The real server commands vehicles
 * and is not rebuilt: this one answers every endpoint that the app calls, on 127.0.0.1, from the
 * small data file stubs/server/data.json, and keeps in memory what the app changes (sessions and
 * tokens, push keys, command tasks and their simulated answers, alerts marked read, operator
 * assignments, created sites). Times in the data file are minutes before the server started.
 * Used by the tests and the start command; run alone with the README's command.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class TrackingServer
{
	public static final String DEFAULT_DATA = "stubs/server/data.json";

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();
	private static final long MINUTE = 60_000L;

	private final HttpServer http;
	private final long start = System.currentTimeMillis();
	private final Map<String, Object> data;
	private final Map<String, BiFunction<Map<String, Object>, Map<String, Object>, Object>> handlers = new HashMap<>();

	/** token -> session {idSesion, idUser}; logout removes the session's tokens. */
	private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> pushKeys = new ConcurrentHashMap<>();
	private final List<Map<String, Object>> positions = new ArrayList<>();
	private final List<Map<String, Object>> tasks = new ArrayList<>();
	private final Set<String> inProcess = ConcurrentHashMap.newKeySet();
	private int nextSession = 1000, nextTask, nextSite = 900, nextAssignment = 500;
	/** Method names of the requests received, in order. */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/** While set, every request is answered 503, as by a server that is down. */
	private volatile boolean outage;

	public static void main(String[] args) throws Exception
	{
		TrackingServer server = new TrackingServer(Integer.getInteger("server.port", 8080), System.getProperty("server.data", DEFAULT_DATA));
		System.out.println("Tracking server stand-in on " + server.Url());
	}

	public TrackingServer(int port, String dataFile) throws IOException
	{
		try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8))
		{
			data = GSON.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
		}
		BuildPositions();
		for (Map<String, Object> t : List("tasks"))
		{
			Map<String, Object> task = new LinkedHashMap<>(t);
			task.put("pro_FechaRegistro", Iso(Ago(task.remove("minutesAgo"))));
			task.put("pro_HoraRespuesta", task.get("pro_Mensaje") == null ? null : task.get("pro_FechaRegistro"));
			task.put("pro_IdEmpresa", Unit((String) task.get("pro_IdUnidad")).get("idCompany"));
			task.put("pro_Directo", "0");
			task.put("read", "1");
			tasks.add(task);
			if ("-1".equals(task.get("pro_Respuesta"))) inProcess.add((String) task.get("pro_IdTarea"));
			nextTask = Math.max(nextTask, Integer.parseInt((String) task.get("pro_IdTarea")));
		}
		Routes();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::Handle);
		http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		http.start();
	}

	public String Url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void Stop()
	{
		http.stop(0);
	}

	public void Outage(boolean down)
	{
		outage = down;
	}

	/** The push key last stored for the user on the device, or null. */
	public String PushKey(String idUser, String imei)
	{
		return pushKeys.get(idUser + "/" + imei);
	}

	/** How many requests of the method (case ignored) arrived. */
	public int Calls(String method)
	{
		synchronized (calls)
		{
			return (int) calls.stream().filter(method::equalsIgnoreCase).count();
		}
	}

	private void Handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		String method = path.substring(path.lastIndexOf('/') + 1);
		Map<String, Object> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
				new TypeToken<Map<String, Object>>() { }.getType());
		if (body == null) body = new HashMap<>();
		BiFunction<Map<String, Object>, Map<String, Object>, Object> handler = handlers.get(method.toLowerCase());
		byte[] out;
		int status = 200;
		calls.add(method);
		if (outage)
		{
			status = 503;
			out = "Down".getBytes(StandardCharsets.UTF_8);
		}
		else if (handler == null)
		{
			status = 404;
			out = ("No such method: " + method).getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			Object result;
			synchronized (this)
			{
				Map<String, Object> user = SignedUser(body);
				result = user == null && !OPEN.contains(method.toLowerCase()) ? new ArrayList<>() : handler.apply(body, user);
			}
			out = GSON.toJson(Collections.singletonMap(method + "Result", result)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(out);
		}
	}

	private static final Set<String> OPEN = Set.of("met_loginusuariomovil", "sesionenproceso");

	//region data helpers
	private List<Map<String, Object>> List(String key)
	{
		return (List<Map<String, Object>>) data.get(key);
	}

	private Map<String, Object> Find(String key, String field, Object value)
	{
		return List(key).stream().filter(m -> Objects.equals(String.valueOf(m.get(field)), String.valueOf(value))).findFirst().orElse(null);
	}

	private Map<String, Object> Unit(String idUnit)
	{
		return Find("units", "idUnit", idUnit);
	}

	private long Ago(Object minutes)
	{
		return start - (long) (Double.parseDouble(String.valueOf(minutes)) * MINUTE);
	}

	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat Utc(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** Milliseconds of a UTC date in the given pattern. */
	static long ParseUtc(String pattern, String date)
	{
		try
		{
			return Utc(pattern).parse(date).getTime();
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	static String Iso(long ms)
	{
		return Utc(ISO).format(ms);
	}

	static long NetDate(Object value)
	{
		String s = String.valueOf(value);
		return Long.parseLong(s.substring(s.indexOf('(') + 1, s.indexOf(')')));
	}

	static long UtcDate(String date, String time)
	{
		return ParseUtc("yyyy-MM-dd HH:mm:ss", date + " " + time);
	}

	private Map<String, Object> SignedUser(Map<String, Object> body)
	{
		Object id = First(body, "idUsuario", "_IdUsuario", "idUsuarioRespondio");
		Map<String, Object> session = tokens.get(String.valueOf(First(body, "Token", "_Token")));
		if (session == null || !String.valueOf(session.get("idUser")).equals(String.valueOf(id))) return null;
		return Find("users", "idUser", id);
	}

	private static Object First(Map<String, Object> body, String... keys)
	{
		for (String k : keys) if (body.get(k) != null) return body.get(k);
		return null;
	}

	private Set<String> CompanyUnits(Object idCompany)
	{
		return List("units").stream().filter(u -> u.get("idCompany").equals(String.valueOf(idCompany)))
				.map(u -> (String) u.get("idUnit")).collect(Collectors.toSet());
	}

	private static Map<String, Object> Map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
	//endregion

	/** Gives every track point of every unit a global, time-ordered idPos. */
	private void BuildPositions()
	{
		for (Map<String, Object> unit : List("units"))
		{
			for (Object p : (List<?>) unit.get("track"))
			{
				List<?> point = (List<?>) p;
				positions.add(Map("idUnit", unit.get("idUnit"), "time", Ago(point.get(0)), "lat", point.get(1), "lng", point.get(2),
						"angle", point.get(3), "speed", point.get(4), "event", point.get(5)));
			}
		}
		positions.sort(Comparator.comparingLong(p -> (Long) p.get("time")));
		for (int i = 0; i < positions.size(); i++) positions.get(i).put("idPos", String.valueOf(900001 + i));
	}

	private List<Map<String, Object>> Track(Object idUnit)
	{
		return positions.stream().filter(p -> p.get("idUnit").equals(String.valueOf(idUnit))).collect(Collectors.toList());
	}

	private Map<String, Object> LastPosition(Object idUnit)
	{
		List<Map<String, Object>> track = Track(idUnit);
		return track.get(track.size() - 1);
	}

	private long PositionTime(Object idPos)
	{
		return positions.stream().filter(p -> p.get("idPos").equals(String.valueOf(idPos))).map(p -> (Long) p.get("time")).findFirst().orElse(start);
	}

	private static double Distance(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Registers each endpoint, keyed by its method name in lower case. */
	private void Routes()
	{
		//region session
		handlers.put("met_loginusuariomovil", (b, u) -> {
			Map<String, Object> user = List("users").stream()
					.filter(x -> x.get("user").equals(b.get("_User")) && x.get("password").equals(b.get("_Password"))).findFirst().orElse(null);
			if (user == null) return Map("idUser", "0");
			String token = "tok-" + UUID.randomUUID();
			String idSesion = String.valueOf(++nextSession);
			tokens.put(token, Map("idSesion", idSesion, "idUser", user.get("idUser")));
			if (b.get("_KeyGCM") != null) pushKeys.put(user.get("idUser") + "/" + b.get("_IMEI"), (String) b.get("_KeyGCM"));
			Map<String, Object> info = new LinkedHashMap<>(user);
			info.remove("user");
			info.remove("password");
			info.put("idSesion", idSesion);
			info.put("Token", token);
			return info;
		});
		handlers.put("sesionenproceso", (b, u) -> {
			Map<String, Object> s = tokens.get(String.valueOf(b.get("Token")));
			return s != null && s.get("idSesion").equals(b.get("idSesion")) && s.get("idUser").equals(b.get("idUsuario")) ? "1" : "0";
		});
		handlers.put("met_cerrarsesion", (b, u) -> {
			tokens.values().removeIf(s -> s.get("idSesion").equals(b.get("_IdSesion")));
			return "1";
		});
		handlers.put("met_actualizarkeygcm", (b, u) -> {
			pushKeys.put(u.get("idUser") + "/" + b.get("_IMEI"), (String) b.get("_KeyGCM"));
			return "1";
		});
		handlers.put("obtenerusuarioconfiguracion", (b, u) -> {
			List<Map<String, Object>> all = List("configurations");
			return all.stream().filter(c -> c.get("idUsuario").equals(u.get("idUser"))).map(c -> {
				Map<String, Object> m = new LinkedHashMap<>(c);
				m.remove("idUsuario");
				m.put("Modificacion", Iso(start - MINUTE * 60 * 24));
				return m;
			}).collect(Collectors.toList());
		});
		//endregion

		//region units and map
		handlers.put("obtenerunidadposicionv2", (b, u) -> {
			long idMax = Long.parseLong(String.valueOf(b.get("idMax")));
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> unit : List("units"))
			{
				if (!unit.get("idCompany").equals(u.get("idCompany"))) continue;
				Map<String, Object> last = LastPosition(unit.get("idUnit"));
				if (Long.parseLong((String) last.get("idPos")) <= idMax) continue;
				out.add(Map("idUnit", unit.get("idUnit"), "idCompany", unit.get("idCompany"), "idUnitType", unit.get("idUnitType"),
						"idFlotilla", unit.get("idFlotilla"), "sFlotilla", unit.get("sFlotilla"), "sName", unit.get("sName"),
						"idPos", last.get("idPos"), "dtPosition", Iso((Long) last.get("time")), "dLatitud", String.valueOf(last.get("lat")),
						"dLongitud", String.valueOf(last.get("lng")), "iAngle", String.valueOf(last.get("angle")), "iSpeed", String.valueOf(last.get("speed")),
						"parado", unit.get("parado"), "Entradas", unit.get("Entradas"), "dtUltimoParo", Iso(Ago(unit.get("lastStopMinutes"))),
						"sPOIPosition", unit.get("sPOIPosition"), "PorcentajeBateria", unit.get("PorcentajeBateria")));
			}
			return out;
		});
		handlers.put("getoldpositionsv2", (b, u) -> {
			long from = UtcDate((String) b.get("dDesde"), (String) b.get("tDesde"));
			long to = UtcDate((String) b.get("dHasta"), (String) b.get("tHasta"));
			return Track(b.get("idUnit")).stream().filter(p -> (Long) p.get("time") >= from && (Long) p.get("time") <= to)
					.map(p -> Map("idPosition", p.get("idPos"), "Fecha", Iso((Long) p.get("time")), "dLatitud", String.valueOf(p.get("lat")),
							"dLongitud", String.valueOf(p.get("lng")), "iAngle", String.valueOf(p.get("angle")), "iSpeed", String.valueOf(p.get("speed")),
							"ComandoOriginal", p.get("event"), "idCommandType", p.get("event")))
					.collect(Collectors.toList());
		});
		handlers.put("obtenerparosv4", (b, u) -> Stays(b, "stops"));
		handlers.put("obtenervisitasv4", (b, u) -> Stays(b, "visits"));
		handlers.put("obteneralertasv2", (b, u) -> {
			long from = PositionTime(b.get("idPosInicio")), to = PositionTime(b.get("idposFin"));
			return List("alerts").stream().filter(a -> a.get("idUnidad").equals(b.get("idUnidad")))
					.map(this::Alert).filter(a -> (Long) a.get("time") >= from && (Long) a.get("time") <= to)
					.map(a -> Map("Mensaje", a.get("Mensaje"), "Latitud", a.get("Latitud"), "Longitud", a.get("Longitud")))
					.collect(Collectors.toList());
		});
		handlers.put("obteneretiquetacomandov2", (b, u) -> Since(List("tags"), "Modificacion", b.get("dtMax")));
		handlers.put("met_obteneretiquetasunidad", (b, u) -> Since(List("unitTags"), "prop_Modificacion", b.get("_Modificacion")));
		handlers.put("obtenerdireccionlista", (b, u) -> {
			List<Object> out = new ArrayList<>();
			for (Object o : (List<?>) b.get("ListaDePuntos"))
			{
				Map<String, Object> point = (Map<String, Object>) o;
				double lat = Double.parseDouble(String.valueOf(point.get("Latitud"))), lng = Double.parseDouble(String.valueOf(point.get("Longitud")));
				Map<String, Object> near = List("sites").stream().min(Comparator.comparingDouble(s -> Distance(lat, lng,
						Double.parseDouble((String) s.get("Latitud")), Double.parseDouble((String) s.get("Longitud"))))).get();
				long meters = Math.round(Distance(lat, lng, Double.parseDouble((String) near.get("Latitud")), Double.parseDouble((String) near.get("Longitud"))));
				out.add(Map("Id", point.get("Id"), "Ubicacion", String.format("A %d m de %s", meters, near.get("Nombre"))));
			}
			return out;
		});
		handlers.put("obtenersitiosv2", (b, u) -> List("sites").stream().filter(s -> s.get("idEmpresa").equals(b.get("idEmpresa")))
				.map(s -> {
					Map<String, Object> m = new LinkedHashMap<>(Map("Descripcion", "", "Poligono", "", "iTipoArea", "1", "idTipoSitio", "1",
							"Costo", "0", "Etiquetas", "0", "FechaModificacion", Iso(start - MINUTE * 60 * 24)));
					m.putAll(s);
					return m;
				}).collect(Collectors.toList()));
		handlers.put("crearsitio", (b, u) -> {
			String name = String.valueOf(b.get("nombre")).trim();
			if (name.isEmpty()) return Map("Respuesta", "0");
			List("sites").add(Map("idSitio", String.valueOf(++nextSite), "idEmpresa", u.get("idCompany"), "Nombre", name,
					"Latitud", b.get("Latitud"), "Longitud", b.get("Longitud"), "Radio", b.get("radio"), "iTipoArea", b.get("tipoArea"),
					"Poligono", b.get("Poligono"), "idCategoria", b.get("idCategoria"), "varCategoria", "Sitio de usuario"));
			return Map("Respuesta", "1");
		});
		//endregion

		//region alerts
		handlers.put("obteneralertasvigentes_v3", (b, u) -> {
			Set<String> units = new java.util.HashSet<>();
			for (Object company : (List<?>) b.get("idsEmpresas")) units.addAll(CompanyUnits(company));
			long since = b.get("dtMax") == null ? Long.MIN_VALUE : NetDate(b.get("dtMax"));
			return List("alerts").stream().filter(a -> units.contains(a.get("idUnidad"))).map(this::Alert)
					.filter(a -> (Long) a.remove("time") + 500 > since).collect(Collectors.toList());
		});
		handlers.put("obtenerinteracciones_v2", (b, u) -> List("interactions"));
		handlers.put("actualizarusuariorecibioalerta_v2", (b, u) -> {
			Map<String, Object> alert = Find("alerts", "idAlerta", b.get("idAlerta"));
			if (alert == null) return "0";
			alert.put("Respuesta", "2");
			alert.put("UsuarioRespondio", u.get("Nombre"));
			return "2";
		});
		//endregion

		//region commands
		handlers.put("met_cargartiposcomunicacion_v2", (b, u) -> List("commandTypes"));
		handlers.put("met_cargarcomunicacionusuario_v2", (b, u) -> {
			Answer();
			long since = "1".equals(b.get("_Nuevo")) || b.get("_FechaMaxima") == null ? Long.MIN_VALUE : NetDate(b.get("_FechaMaxima"));
			return tasks.stream().filter(t -> t.get("pro_IdUsuario").equals(u.get("idUser")))
					.filter(t -> Time((String) t.get("pro_FechaRegistro")) > since).map(LinkedHashMap::new).collect(Collectors.toList());
		});
		handlers.put("met_cargartareasproceso_v2", (b, u) -> tasks.stream()
				.filter(t -> t.get("pro_IdUsuario").equals(u.get("idUser")) && inProcess.contains(t.get("pro_IdTarea")))
				.map(t -> Map("pro_IdTarea", t.get("pro_IdTarea"))).collect(Collectors.toList()));
		handlers.put("met_buscarrespuestas_v2", (b, u) -> {
			Answer();
			List<String> ids = Arrays.asList(String.valueOf(b.get("_IdsTarea")).split(","));
			return tasks.stream().filter(t -> ids.contains(t.get("pro_IdTarea")) && inProcess.contains(t.get("pro_IdTarea")))
					.filter(t -> !"-1".equals(t.get("pro_Respuesta"))).map(LinkedHashMap::new).collect(Collectors.toList());
		});
		handlers.put("met_creartareacomunicacion_v2", (b, u) -> {
			Map<String, Object> unit = Unit((String) b.get("_IdUnidad"));
			if (unit == null || !unit.get("idCompany").equals(u.get("idCompany"))) return "0";
			String id = String.valueOf(++nextTask);
			long registered = Math.max(System.currentTimeMillis(), tasks.stream().mapToLong(t -> Time((String) t.get("pro_FechaRegistro"))).max().orElse(0) + 1);
			tasks.add(Map("pro_IdTarea", id, "pro_IdTipoComunicacion", b.get("_IdTipoComunicacion"), "pro_IdUnidad", b.get("_IdUnidad"),
					"pro_IdEmpresa", unit.get("idCompany"), "pro_IdUsuario", u.get("idUser"), "pro_FechaRegistro", Iso(registered),
					"pro_Respuesta", "-1", "pro_Mensaje", null, "pro_HoraRespuesta", null, "pro_Directo", "0", "read", "1"));
			inProcess.add(id);
			return id;
		});
		handlers.put("met_quitartareasdeproceso_v2", (b, u) -> {
			for (String id : String.valueOf(b.get("_IdsTarea")).split(",")) inProcess.remove(id);
			return "1";
		});
		//endregion

		//region routes
		handlers.put("obtenerasignacionesrutasseguimiento", (b, u) -> {
			Set<String> units = new java.util.HashSet<>();
			for (Object company : (List<?>) b.get("idsEmpresa")) units.addAll(CompanyUnits(company));
			return List("routeAssignments").stream().filter(a -> units.contains(a.get("IdUnidad"))).map(this::Assignment).collect(Collectors.toList());
		});
		handlers.put("obtenerasignacionesseguimineto", (b, u) -> {
			Collection<?> ids = (Collection<?>) b.get("idsAsignaciones");
			return List("routeAssignments").stream().filter(a -> ids.contains(a.get("Id"))).map(this::Assignment).collect(Collectors.toList());
		});
		handlers.put("obtenertipopuntoruta_v2", (b, u) -> List("pointTypes"));
		handlers.put("obtenerpuntosrutas_v2", (b, u) -> ((Map<String, Object>) data.get("routePoints")).getOrDefault(String.valueOf(b.get("idRuta")), new ArrayList<>()));
		handlers.put("obtenercumplimientos_v2", (b, u) -> {
			List<Object> out = new ArrayList<>();
			Map<String, List<Map<String, Object>>> all = (Map<String, List<Map<String, Object>>>) data.get("fulfilments");
			for (Object id : (List<?>) b.get("IdsAsignaciones"))
			{
				for (Map<String, Object> f : all.getOrDefault(String.valueOf(id), new ArrayList<>()))
				{
					out.add(Map("IdPunto", f.get("IdPunto"), "iEstado", f.get("iEstado"),
							"FechaLLegada", f.get("arrivedMinutesAgo") == null ? null : Iso(Ago(f.get("arrivedMinutesAgo"))),
							"FechaSalida", f.get("leftMinutesAgo") == null ? null : Iso(Ago(f.get("leftMinutesAgo")))));
				}
			}
			return out;
		});
		//endregion

		//region operators
		handlers.put("obtenerasingnacionunidades", (b, u) -> {
			Map<String, Object> a = Find("operatorAssignments", "IdUnidad", b.get("_IdUnidad"));
			if (a == null) return Map("Id", "0");
			Map<String, Object> op = Find("operators", "Id", a.get("IdOperador"));
			return Map("Id", a.get("Id"), "IdOperador", op.get("Id"), "Nombre", op.get("Nombre"), "APaterno", op.get("APaterno"),
					"AMaterno", op.get("AMaterno"), "FechaInicio", Iso(Ago(a.get("minutesAgo"))));
		});
		handlers.put("obteneroperadoresempresa", (b, u) -> {
			long since = b.get("_Modificacion") == null ? Long.MIN_VALUE : NetDate(b.get("_Modificacion"));
			long modified = start - MINUTE * 60 * 24;
			return List("operators").stream().filter(o -> o.get("IdEmpresa").equals(b.get("_IdEmpresa")) && modified > since)
					.map(o -> Map("Id", o.get("Id"), "NombreCompleto", o.get("Nombre") + " " + o.get("APaterno") + " " + o.get("AMaterno"),
							"EnUso", "1", "Modificacion", Iso(modified))).collect(Collectors.toList());
		});
		handlers.put("asignacionoperadorunidad", (b, u) -> {
			if (Find("operators", "Id", b.get("_IdOperador")) == null || Unit((String) b.get("_IdUnidad")) == null)
				return Map("Respuesta", "0", "IdUnidadAsignada", "0");
			Map<String, Object> current = Find("operatorAssignments", "IdOperador", b.get("_IdOperador"));
			if (current != null && current.get("IdUnidad").equals(b.get("_IdUnidad"))) return Map("Respuesta", "-3", "IdUnidadAsignada", current.get("IdUnidad"));
			if (current != null && !Boolean.TRUE.equals(b.get("_Confirmacion"))) return Map("Respuesta", "-4", "IdUnidadAsignada", current.get("IdUnidad"));
			List<Map<String, Object>> all = List("operatorAssignments");
			all.removeIf(a -> a.get("IdOperador").equals(b.get("_IdOperador")) || a.get("IdUnidad").equals(b.get("_IdUnidad")));
			all.add(Map("Id", String.valueOf(++nextAssignment), "IdUnidad", b.get("_IdUnidad"), "IdOperador", b.get("_IdOperador"),
					"minutesAgo", (System.currentTimeMillis() - start) / -(double) MINUTE));
			return Map("Respuesta", "1", "IdUnidadAsignada", "0");
		});
		//endregion
	}

	/** Stops or visits of a unit that overlap the asked time range. */
	private List<Object> Stays(Map<String, Object> b, String kind)
	{
		long from = NetDate(b.get("_FechaInicio")), to = NetDate(b.get("_FechaFin"));
		List<Object> out = new ArrayList<>();
		for (Object o : (List<?>) Unit((String) b.get("idUnidad")).get(kind))
		{
			Map<String, Object> s = (Map<String, Object>) o;
			long begin = Ago(s.get("startMinutesAgo"));
			Long end = s.get("durationMinutes") == null ? null : begin + (long) (Double.parseDouble(String.valueOf(s.get("durationMinutes"))) * MINUTE);
			if (begin > to || (end != null && end < from)) continue;
			Map<String, Object> m = Map("FechaInicio", Iso(begin), "FechaFin", end == null ? null : Iso(end),
					"Duracion", String.valueOf((double) ((end == null ? System.currentTimeMillis() : end) - begin) / MINUTE),
					"Latitud", s.get("Latitud"), "Longitud", s.get("Longitud"));
			if (s.get("idSitio") != null) m.put("idSitio", s.get("idSitio"));
			out.add(m);
		}
		return out;
	}

	/** One alert as the app reads it; its place is the unit's position nearest in time. */
	private Map<String, Object> Alert(Map<String, Object> a)
	{
		long time = Ago(a.get("minutesAgo"));
		Map<String, Object> at = Track(a.get("idUnidad")).stream().min(Comparator.comparingLong(p -> Math.abs((Long) p.get("time") - time))).get();
		Map<String, Object> m = Map("idAlerta", a.get("idAlerta"), "idEmpresa", Unit((String) a.get("idUnidad")).get("idCompany"),
				"idUnidad", a.get("idUnidad"), "idInteraccion", a.get("idInteraccion"), "prop_IdCategoria", a.get("prop_IdCategoria"),
				"prop_Idconfiguracion", a.get("idInteraccion"), "prop_Favorito", a.get("prop_Favorito"), "Fecha", Iso(time),
				"Modificacion", Iso(time + 500), "Latitud", String.valueOf(at.get("lat")), "Longitud", String.valueOf(at.get("lng")),
				"Respuesta", a.get("Respuesta"), "UsuarioRespondio", a.getOrDefault("UsuarioRespondio", ""), "Valores", "",
				"NombreConfiguracion", a.get("NombreConfiguracion"), "GenerarNotificacion", "1", "Mensaje", a.get("Mensaje"),
				"TituloMensaje", a.get("TituloMensaje"));
		m.put("time", time);
		return m;
	}

	private Map<String, Object> Assignment(Map<String, Object> a)
	{
		Map<String, Object> m = new LinkedHashMap<>(Map("IdEmpresa", Unit((String) a.get("IdUnidad")).get("idCompany"), "TipoPunto", "1",
				"IdPosicion", LastPosition(a.get("IdUnidad")).get("idPos"), "EnUso", "1", "Modificacion", Iso(start), "IdCaja", "0",
				"NumeroOrden", "", "FechaCumplimiento", null, "Externo", "0", "Origen", "0", "idGeoCercaRuta", "0", "TipoRuta", "1",
				"idCategoriaRuta", "1", "FechaAsignacion", Iso(start - MINUTE * 60 * 3)));
		m.putAll(a);
		return m;
	}

	/** Items whose modification time is not before the cursor; each is dated a day before start. */
	private List<Object> Since(List<Map<String, Object>> items, String dateKey, Object cursor)
	{
		long modified = start - MINUTE * 60 * 24;
		if (cursor != null && modified < NetDate(cursor)) return new ArrayList<>();
		return items.stream().map(t -> {
			Map<String, Object> m = new LinkedHashMap<>(t);
			m.put(dateKey, Iso(modified));
			return m;
		}).collect(Collectors.toList());
	}

	/** The unit answers a task once it has waited the data file's answerSeconds. */
	private void Answer()
	{
		long wait = (long) (Double.parseDouble(String.valueOf(data.get("answerSeconds"))) * 1000);
		for (Map<String, Object> t : tasks)
		{
			if (!"-1".equals(t.get("pro_Respuesta"))) continue;
			long registered = Time((String) t.get("pro_FechaRegistro"));
			if (System.currentTimeMillis() - registered < wait) continue;
			t.put("pro_Respuesta", "1");
			t.put("pro_Mensaje", "Comando ejecutado por la unidad");
			t.put("pro_HoraRespuesta", Iso(registered + wait));
		}
	}

	static long Time(String iso)
	{
		return ParseUtc(ISO, iso);
	}
}
