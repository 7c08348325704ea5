/*
 * Wraps the backend REST API for the panel client: it builds Retrofit services on one shared
 * OkHttp client, sends requests asynchronously and reports each outcome through a ResultListener.
 * createRestInterface reads the server address and credentials from the global user, so it must
 * run before any send method; the constructor calls it, and it also builds a second service for
 * single sign-on. The token and secret fields are shared state: they are loaded from the user on
 * each rebuild, replaced by sendCreateDeviceToken, cleared by sendDestroyToken and encoded by
 * getTokenHeader. The server version, fetched once credentials exist, decides whether the device
 * status report, sent every 20 minutes by a background task, goes out as PUT or POST.
 */
package no.torsadex.com;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.rest.LyseSsoService;
import no.torsadex.com.rest.TorsadexService;
import no.torsadex.com.rest.request.DeviceStatus;
import no.torsadex.com.rest.request.PushNotificationToken;
import no.torsadex.com.rest.request.ServerLogMessage;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.com.rest.response.ClientConfiguration;
import no.torsadex.com.rest.response.Device;
import no.torsadex.com.rest.response.FirmwareInfo;
import no.torsadex.com.rest.response.GuiSelection;
import no.torsadex.com.rest.response.ServerVersion;
import no.torsadex.com.rest.response.SipConfiguration;
import no.torsadex.com.rest.response.TrafficServerInfo;
import no.torsadex.com.rest.serialization.DateDeserializer;
import no.torsadex.com.rest.serialization.DeviceListDeserializer;
import no.torsadex.com.rest.serialization.ProjectListDeserializer;
import no.torsadex.com.rest.serialization.TokenSecretDeserializer;
import no.torsadex.com.rest.serialization.TrafficServerInfoDeserializer;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.data.User;
import no.torsadex.smartly.BuildConfig;

import okio.BufferedSink;
import okio.Okio;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class TorsadexWebServiceCom
{
	/**
	 * Base URLs for the single sign-on service; createRestInterface picks one of them from the
	 * prefix of the user's server address.
	 */
	public static final String LYSE_SSO_SERVER_PROD = "https://sso.service.vendor.example/sso";
	public static final String LYSE_SSO_SERVER_QA = "https://sso.qa.service.vendor.example/sso/";
	/**
	 * Path appended to the server authority to form the REST base URL. The trailing slash lets
	 * endpoint paths resolve under it rather than replacing its last segment.
	 */
	public static final String TORSADEX_REST_BASEURL = "api/v1/";

	/**
	 * Handle for the periodic status report that the constructor schedules.
	 */
	private ScheduledFuture reportTask;

	/**
	 * REST service interface
	 */
	private TorsadexService restService;

	/**
	 * Lyse SSO interface
	 */
	private LyseSsoService ssoService;

	/**
	 * Template client that holds the read timeout. Each service gets a clone, and only the clones
	 * get interceptors, so getHttpClient returns a client without them.
	 */
	private OkHttpClient httpClient = new OkHttpClient();

	/**
	 * In-memory copy of the device credentials. They are overwritten from the global user by
	 * createRestInterface, set from the server by sendCreateDeviceToken and nulled by
	 * sendDestroyToken; getTokenHeader encodes whatever they hold at the time.
	 */
	String token;
	String secret;

	/**
	 * Falls back to version 5.14.0 when the server has not reported its version.
	 */
	private ServerVersion serverVersion;

	public static String getWebServiceScheme(String serverAddress)
	{
		if (Utils.isIpAddress(serverAddress))
		{
			return "http";
		}
		return "https";
	}


	/**
	 * Builds or rebuilds both Retrofit services from the current global user. Call it again after
	 * the server address or credentials change, because the services keep the base URL they were
	 * built with.
	 */
	public void createRestInterface()
	{
		String protocol = getWebServiceScheme(Global.getUser().getServerAddress());
		// The Uri builder joins scheme, authority and TORSADEX_REST_BASEURL, so an address of a
		// host name yields https, that host, then /api/v1/.
		String completeServerAdress = new Uri.Builder().scheme(protocol).authority(Global.getUser().getServerAddress()).path(TORSADEX_REST_BASEURL).build().toString();

		/**
		 * We add several gson adapters to convert common JSON response types to typed classes.
		 */

		Gson gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateDeserializer())
		.registerTypeAdapter(new TypeToken<List<Project>>(){}.getType(), new ProjectListDeserializer())
		.registerTypeAdapter(new TypeToken<Pair<String, String>>(){}.getType(), new TokenSecretDeserializer())
		.registerTypeAdapter(new TypeToken<List<TrafficServerInfo>>(){}.getType(), new TrafficServerInfoDeserializer())
		.registerTypeAdapter(new TypeToken<List<Device>>(){}.getType(), new DeviceListDeserializer())
		.create();

		// Reread on every rebuild, which replaces any values obtained earlier by
		// sendCreateDeviceToken with whatever the global user holds.
		token = Global.getUser().token;
		secret = Global.getUser().secret;

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		// Clone first so the interceptors below are added to this service's client only, not to
		// the template used later for the SSO client.
		OkHttpClient okHttpClient = httpClient.clone();

		// OkHttp runs application interceptors in the order they were added, so the general
		// interceptor sees each request before the forbidden-response interceptor.
		okHttpClient.interceptors().add(Interceptors.getGeneralTorsadexInterceptor());
		okHttpClient.interceptors().add(Interceptors.getHttpForbiddenInterceptor());

		restService = retrofitBuilder
				.client(okHttpClient)
				.baseUrl(completeServerAdress)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build()
				.create(TorsadexService.class);

		// Skipped without both credentials; getServerVersion then answers with its default until
		// sendCreateDeviceToken obtains credentials and triggers the fetch.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret))
		{
			fetchServerVersion();
		}

		// Both operands are literals and the condition is always true, so the SSO service is built
		// on every call.
		if ("VendorPanel".startsWith("Vendor"))
		{
			// A server address starting with "qaha" selects the QA sign-on server; every other
			// address uses production.
			String baseUrl = Global.getUser().getServerAddress().startsWith("qaha") ? LYSE_SSO_SERVER_QA : LYSE_SSO_SERVER_PROD;

			// The SSO client gets only the forbidden-response interceptor, and its converter is a
			// plain Gson without the custom adapters used for the REST service.
			OkHttpClient ssoHttpClient = httpClient.clone();
			ssoHttpClient.interceptors().add(Interceptors.getHttpForbiddenInterceptor());

			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.client(ssoHttpClient)
					.addConverterFactory(GsonConverterFactory.create())
					.build();

			ssoService = retrofit.create(LyseSsoService.class);
		}
	}

	/**
	 * Asynchronous, so serverVersion stays at its previous value, null or the default, until the
	 * response arrives. On HTTP errors or transport failures it is left untouched and only a
	 * warning is logged.
	 */
	final void fetchServerVersion()
	{
		restService.getServerVersion().enqueue(new Callback<ServerVersion>()
		{
			@Override
			public void onResponse(Response<ServerVersion> response, Retrofit retrofit)
			{
				if (response.isSuccess())
				{
					// Replaces any default that getServerVersion may already have filled in, so
					// later status reports use the real version.
					serverVersion = response.body();
					Debugger.i("webservice", "Connected to REST interface, server version " + serverVersion);
				}
				else
				{
					Debugger.w("webservice", "Failed to get server version, using default " + serverVersion);
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.w("webservice", "Failed to get server version: " + t + ", using default " + serverVersion);
			}
		});
	}

	/**
	 * Returns the template client with the read timeout but without the interceptors added to the
	 * per-service clones.
	 */
	public OkHttpClient getHttpClient()
	{
		return httpClient;
	}

	public ServerVersion getServerVersion()
	{
		if (serverVersion == null)
		{
			serverVersion = new ServerVersion(5, 14, 0, 0);
		}

		return serverVersion;
	}

	/**
	 * Starts the periodic status report and builds the services. The order matters: the timeout
	 * must be on the template before createRestInterface clones it.
	 */
	public TorsadexWebServiceCom()
	{
		// Set before createRestInterface runs so both cloned clients inherit the 61-second read
		// timeout.
		httpClient.setReadTimeout(61, TimeUnit.SECONDS);

		if (reportTask == null)
		{
			// Each instance gets its own single-thread executor. The first report runs 20 minutes
			// after construction and then every 20 minutes on that executor's thread, not on the
			// caller's.
			reportTask = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
					new Runnable()
					{
						@Override
						public void run()
						{
							sendReportDeviceStatus();
						}
					}, 20, 20, TimeUnit.MINUTES);
		}

		createRestInterface();
	}

	/**
	 * Exchanges a username and password for a device token and secret. With an empty username or
	 * password it returns without calling the listener at all.
	 */
	public void sendCreateDeviceToken(final String username, final String password, final ResultListener<Pair<String, String>> listener)
	{
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
		{
			Debugger.e("webservice", "CreateDeviceToken: Missing parameter (" + username + "/" + (TextUtils.isEmpty(password) ? password : "****") + ")");
			return;
		}

		// NO_WRAP keeps the encoded credentials on one line; the default Base64 flags would append
		// a line break and corrupt the header value.
		String basicAuthorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		// Describes this device and client build to the server so the issued token is tied to it.
		DeviceStatus deviceInfo = new DeviceStatus();
		deviceInfo.clientStoreApplicationId = "no.maker.vendor.homedisplay";
		deviceInfo.deviceName = Utils.getDeviceName(false);
		deviceInfo.deviceId = Utils.getDeviceId();
		deviceInfo.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		deviceInfo.deviceOsVersion = Build.VERSION.RELEASE;
		deviceInfo.deviceType = "Android";
		deviceInfo.clientType = "VendorPanel";
		deviceInfo.clientVersion = BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE;

		restService.createToken(basicAuthorization, deviceInfo).enqueue(new Callback<Pair<String, String>>()
		{
			@Override
			public void onResponse(Response<Pair<String, String>> response, Retrofit retrofit)
			{
				// The body is a (token, secret) pair produced by the TokenSecretDeserializer
				// registered on the Gson instance.
				if (response.isSuccess() && response.body() != null)
				{
					Pair<String, String> pair = response.body();
					// Stored before the listener runs, so getTokenHeader and getCurrentToken
					// already return the new values inside onSuccess, and before the version fetch
					// that follows.
					token = pair.first;
					secret = pair.second;
					Debugger.w("webservice", "Got token " + pair.first);
					listener.onSuccess(pair);
					fetchServerVersion();
				}
				else
				{
					Debugger.e("webservice", "Login failed: " + response.code() + " - " + response.message());
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				// Transport failures always report code -1, following the ResultListener contract,
				// with a fixed message when no throwable is present.
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Create token failure.");
				}
			}
		});
	}

	/**
	 * Sends one push token; the endpoint takes a list, so the token is wrapped in a single-element
	 * list.
	 */
	public void putPushNotificationToken(final PushNotificationToken gcmToken)
	{
		final ArrayList<PushNotificationToken> list = new ArrayList<>();
		list.add(gcmToken);

		restService.putPushNotificationToken(list).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				// onResponse fires for any HTTP reply, including error statuses, so this message
				// does not prove the server accepted the token.
				Debugger.i("webservice", "Pushed GCM token " + gcmToken.handle);
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "Failed to push GCM handle: " + t.getMessage());
			}
		});
	}

	/**
	 * Fetches the project list, which ProjectListDeserializer turns into Project objects. HTTP
	 * errors and a missing body reach onFailure with a null throwable and the HTTP code.
	 */
	public void sendGetProjectList(final ResultListener<List<Project>> listener)
	{
		restService.getProjectList().enqueue(new Callback<List<Project>>()
		{
			@Override
			public void onResponse(Response<List<Project>> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					List<Project> projectList = response.body();
					Debugger.i("webservice", "Got project list: " + projectList);
					listener.onSuccess(projectList);
				}
				else
				{
					Debugger.w("webservice", "Failed to get project list: " + response.code() + ", " + response.message());
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "Error getting project list: " + t);
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get project list failure.");
				}
			}
		});
	}

	/**
	 * Fetches one project by id and follows the same success and failure rules as the project
	 * list.
	 */
	public void sendGetProject(String projectId, final ResultListener<Project> listener)
	{
		restService.getProject(projectId).enqueue(new Callback<Project>()
		{
			@Override
			public void onResponse(Response<Project> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					listener.onSuccess(response.body());
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "");
				}
			}
		});
	}

	/**
	 * Fetches the logged-in user's data. A non-success status or an empty body is reported as an
	 * HTTP failure.
	 */
	public void sendGetUserData(final ResultListener<User> listener)
	{
		restService.getUser().enqueue(new Callback<User>()
		{
			@Override
			public void onResponse(Response<User> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					User userData = response.body();
					Debugger.i("webservice", "REST returned " + userData);
					listener.onSuccess(userData);
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "REST failure: " + t);
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get user data failure.");
				}
			}
		});
	}

	/**
	 * Asks the server to delete the current token. Nothing is sent unless both token and secret
	 * are present.
	 */
	public void sendDestroyToken()
	{
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret))
		{
			restService.deleteToken(token).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
				{
					// The token is logged before it is cleared. Both outcomes clear the
					// credentials, so the local logout happens even when the server call fails.
					Debugger.w("webservice", "Deleted token " + token);
					token = null;
					secret = null;
				}

				@Override
				public void onFailure(Throwable t)
				{
					Debugger.e("webservice", "Failed to delete token: " + t.getMessage());
					token = null;
					secret = null;
				}
			});
		}
	}

	/**
	 * Fetches the SIP account configuration, passing the parsed body or the HTTP failure to the
	 * listener.
	 */
	public void sendGetSipAccount(final ResultListener<SipConfiguration> listener)
	{
		restService.getSipAccount().enqueue(new Callback<SipConfiguration>()
		{
			@Override
			public void onResponse(Response<SipConfiguration> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					listener.onSuccess(response.body());
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get SIP account failure.");
				}
			}
		});
	}

	/**
	 * The server answers with a list of matching devices, and only the first one is passed on. For
	 * example, three matches give the listener devices[0], and the log records the count 3.
	 */
	public void sendGetDoorInfo(String doorId, final ResultListener<Device> listener)
	{
		restService.getDoorInfo(doorId).enqueue(new Callback<List<Device>>()
		{
			@Override
			public void onResponse(Response<List<Device>> response, Retrofit retrofit)
			{
				List<Device> devices = response.body();
				// An empty list counts as failure, so a 200 reply with no matches reaches
				// onFailure with code 200.
				if (response.isSuccess() && devices != null && devices.size() > 0)
				{
					Device doorDevice = devices.get(0);
					Debugger.i("webservice", "sendGetDoorInfo got " + devices.size() + " match(es), first is " + doorDevice.name);
					listener.onSuccess(doorDevice);
				}
				else
				{
					Debugger.i("webservice", "sendGetDoorInfo got no result, HTTP code " + response.code());
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get door info failure.");
				}
			}
		});
	}

	/**
	 * Like the door lookup, an empty server list is reported through onFailure with the HTTP code
	 * even when the request succeeded.
	 */
	public void sendGetTrafficServer(final ResultListener<List<TrafficServerInfo>> listener)
	{
		restService.getTrafficServers().enqueue(new Callback<List<TrafficServerInfo>>()
		{
			@Override
			public void onResponse(Response<List<TrafficServerInfo>> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null && response.body().size() > 0)
				{
					listener.onSuccess(response.body());
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get traffic server failure.");
				}
			}
		});
	}

	/**
	 * Gathers battery, Wi-Fi and local IP details and sends them without telling any caller the
	 * outcome. Runs both from the scheduled task and from direct calls.
	 */
	public void sendReportDeviceStatus()
	{
		// Returns silently until the global user has credentials and a server address, so
		// scheduled runs before login send nothing.
		if (TextUtils.isEmpty(Global.getUser().token) || TextUtils.isEmpty(Global.getUser().secret) || TextUtils.isEmpty(Global.getUser().getServerAddress()))
		{
			return;
		}

		DeviceStatus reportData = new DeviceStatus();
		reportData.clientVersion = BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE;
		// An empty id is sent when the user has no preferred GUI.
		reportData.currentGui = Global.getUser().getPreferredGui() != null ? Global.getUser().getPreferredGui().id : "";

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without leaving a receiver registered.
		Intent batteryStatus = Global.getContext().registerReceiver(null, intentFilter);
		if (batteryStatus != null)
		{
			// Battery Percentage
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int max = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Integer arithmetic scales the raw level to a percentage: level 45 with scale 100
			// gives 45, and level 7 with scale 8 gives 87, since the result truncates.
			reportData.batteryPercent = (level * 100) / max;
			// Charging?
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging, as it is typically still on external power.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			reportData.isCharging = isCharging;
		}

		// WiFi network
		WifiManager wm = (WifiManager) Global.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			WifiInfo wifiInfo = wm.getConnectionInfo();
			// Skips a missing SSID and one that is only a pair of quote characters.
			if (wifiInfo != null && wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals("\"\""))
			{
				String ssid = wifiInfo.getSSID();
				// Android reports SSIDs wrapped in double quotes, so a quoted HomeNet becomes
				// HomeNet; angle brackets, as in the unknown-SSID placeholder, are removed too.
				ssid = ssid.replaceAll("[\"<>]", "");
				reportData.currentWifiNetwork = ssid;
			}
		}

		// Local IP address
		try
		{
			// Walks every interface and address without breaking out, so the last non-loopback
			// IPv4 address found wins. If there is none, localIp is left unset.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						reportData.localIp = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex)
		{
			Debugger.e("webservice", "ReportDeviceStatus couldn't get IP address: " + ex);
		}

		// Shared by both send paths below. HTTP replies are ignored and only transport failures
		// are logged.
		Callback<ResponseBody> gotResponse = new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "sendReportDeviceStatus failed: " + t);
			}
		};

		// Because && binds tighter than ||, version 5.16 or later, and any major version above 5,
		// uses PUT. For example, 5.15 and the 5.14 default use POST, while 5.16 and 6.0 use PUT.
		if(getServerVersion().major > 5 || getServerVersion().major == 5 && getServerVersion().minor >= 16)
		{
			restService.putStatus(reportData).enqueue(gotResponse);
		}
		else
		{
			restService.postStatus(reportData).enqueue(gotResponse);
		}
	}

	/**
	 * Fetches the details of one controller by id, passing the body or the HTTP failure to the
	 * listener.
	 */
	public void sendGetControllerDetails(final ResultListener<ProjectController> listener, String controllerId)
	{
		restService.getControllerDetails(controllerId).enqueue(new Callback<ProjectController>()
		{
			@Override
			public void onResponse(Response<ProjectController> controllerResponse, Retrofit retrofit)
			{
				if (controllerResponse.isSuccess() && controllerResponse.body() != null)
				{
					listener.onSuccess(controllerResponse.body());
				}
				else
				{
					listener.onFailure(null, controllerResponse.code(), controllerResponse.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Send get controller details failure.");
				}
			}
		});
	}

	/**
	 * Sends a screenshot as one Base64 string. A null or empty array is rejected before any
	 * request is made.
	 */
	public void postScreenshot(byte[] imageData)
	{
		if (imageData == null || imageData.length == 0)
		{
			Debugger.e("webservice", "Imagedata null or 0-length array!");
			return;
		}

		Debugger.i("webservice", "Post screenshot, " + imageData.length + " bytes");
		String encoded = Base64.encodeToString(imageData, Base64.NO_WRAP);

		restService.putScreenshot(encoded).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				Debugger.i("webservice", "Postscreenshot result: [" + response.code() + "] " + response.message());
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "Postscreenshot failed: " + t);
			}
		});
	}

	/**
	 * Ability to send info to server
	 */
	public enum ServerLogLevel
	{
		Info,
		Error
	}

	/**
	 * Echoes the message to the local log at the matching level, then sends it to the server; the
	 * outcome is only logged.
	 */
	public void logServer(ServerLogLevel level, String title, String bodyText)
	{
		if (level == ServerLogLevel.Error)
		{
			Debugger.e("logserver", "-- " + title + "-- \n" + bodyText);
		}
		else
		{
			Debugger.i("logserver", "-- " + title + "-- \n" + bodyText);
		}

		ServerLogMessage requestBody = new ServerLogMessage(level, title, bodyText);
		restService.logServer(requestBody).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				Debugger.i("logserver", "Log server response. Code: " + response.code());
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("webservice", "Failed to send server log: " + t);
			}
		});
	}

	/**
	 * Fire-and-forget telemetry: the HTTP code is logged and nothing reaches the caller.
	 */
	public void postTelemetry(@NonNull TelemetryMessage message)
	{
		restService.postTelemetry(message).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				Debugger.i("TorsadexWebServiceCom", "Telemetry response. Code: " + response.code());
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("TorsadexWebServiceCom", "Failed telemetry. " + t.getMessage());
			}
		});
	}

	/**
	 * Same fire-and-forget pattern as postTelemetry, for page-view events.
	 */
	public void postTelemetryPageView(@NonNull TelemetryPageView message)
	{
		restService.postTelemetryPageView(message).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				Debugger.i("TorsadexWebServiceCom", "PageView response. Code: " + response.code());
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.e("TorsadexWebServiceCom", "Failed PageView. " + t.getMessage());
			}
		});
	}

	/**
	 * Asks the server to rebuild all GUIs of a project. Any success status passes the raw body to
	 * the listener.
	 */
	public void rebuildGui(String projectId, final ResultListener<ResponseBody> listener)
	{
		Call<ResponseBody> call = restService.rebuildAllGuis(projectId);

		call.enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				if (response.isSuccess())
				{
					listener.onSuccess(response.body());
				}
				else
				{
					Debugger.i("webservice", "rebuildGui failed: " + response.code());
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Rebuild GUI failure.");
				}
			}
		});
	}

	/**
	 * Succeeds only when the reply names both a project and a GUI. Any other HTTP reply also posts
	 * a "No GUI Selection" telemetry message before onFailure, while transport failures skip the
	 * telemetry.
	 */
	public void getGuiSelection(final ResultListener<GuiSelection> listener)
	{
		restService.getGuiSelection().enqueue(new Callback<GuiSelection>()
		{
			@Override
			public void onResponse(Response<GuiSelection> response, Retrofit retrofit)
			{
				GuiSelection guiSelection = response.body();

				if (response.isSuccess() && guiSelection != null && !TextUtils.isEmpty(guiSelection.projectId) && !TextUtils.isEmpty(guiSelection.guiId))
				{
					Debugger.i("webservice", "Got gui selection: project=" + guiSelection.projectId + ", gui=" + guiSelection.guiId);
					listener.onSuccess(response.body());
				}
				else
				{
					Debugger.w("webservice", "Failed guiselection, " + response.code());
					postTelemetry(new TelemetryMessage("No GUI Selection", "There is currently no selection for this panel.", null));
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				Debugger.w("webservice", "Failed guiselection, " + t);
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Get GUI selection failure.");
				}
			}
		});
	}

	/**
	 * Streams one project file into targetFile and returns the call so the caller can cancel it.
	 * The service takes the file name before the GUI id, unlike this method's parameters.
	 */
	public Call downloadProjectFile(String projectId, String guiId, final String fileName, final File targetFile, final ResultListener<File> listener)
	{
		Call<ResponseBody> call = restService.getProjectFile(projectId, fileName, guiId);

		call.enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				ResponseBody file = response.body();

				if (response.isSuccess() && file != null)
				{
					try
					{
						// The finally block closes both the sink and the response body whether or
						// not writeAll throws, so onSuccess runs only after the file is fully
						// flushed.
						BufferedSink sink = Okio.buffer(Okio.sink(targetFile));
						try
						{
							sink.writeAll(file.source());
						}
						finally
						{
							sink.close();
							file.close();
						}
						listener.onSuccess(targetFile);
					} catch (IOException e)
					{
						// A write failure is reported with the HTTP success code rather than -1,
						// because the request itself succeeded.
						listener.onFailure(e, response.code(), e.getMessage());
					}
				}
				else
				{
					Debugger.e("webservice", "Failed to get file " + fileName + ", HTTP code=" + response.code());
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Download project file failure.");
				}
			}
		});

		return call;
	}

	/**
	 * Synchronous: execute() blocks the calling thread, so this must run off the main thread.
	 * Returns the body on 200, a synthetic FirmwareInfo on 204, and null on any other code or I/O
	 * error.
	 */
	public FirmwareInfo getFirmwareInfo()
	{
		// The initial capacity matches the nine device and build properties sent as request
		// parameters.
		Map<String, String> firmwarePostParameters = new HashMap<>(9);
		firmwarePostParameters.put("device", Build.DEVICE);
		firmwarePostParameters.put("panelType", Build.BOARD);
		firmwarePostParameters.put("bootLoader", Build.BOOTLOADER);
		firmwarePostParameters.put("osVersion", Build.VERSION.RELEASE);
		firmwarePostParameters.put("currentVersion", Build.DISPLAY);
		firmwarePostParameters.put("buildId", Build.ID);
		firmwarePostParameters.put("serial", Build.SERIAL);
		firmwarePostParameters.put("appVersionCode", Integer.toString(BuildConfig.VERSION_CODE));
		firmwarePostParameters.put("appVersionName", BuildConfig.VERSION_NAME);

		try
		{
			Response<FirmwareInfo> response = restService.getLatestSoftwareVersion(firmwarePostParameters).execute();

			if (response.code() == 200)
			{
				return response.body();
			}
			else if (response.code() == 204)
			{
				// A 204 means the server has no firmware for this device, so it is also reported
				// as telemetry.
				Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Polling on firmware that is not available.", "", null));
				FirmwareInfo info = new FirmwareInfo();
				info.status = 8; // status = 8 -> firmware update not available
				return info;
			}
			else
			{
				Debugger.e("webservice", "Failed to get firmwareInfo response: (" + response.code() + ") " + response.message());
			}
		}
		catch (IOException e) {
			Debugger.e("webservice", "Exception getting firmwareInfo response: " + e);
		}

		return null;
	}

	/**
	 * Downloads a contact's image and decodes the stream into a Bitmap. The IOException comes from
	 * opening the body's byte stream.
	 */
	public void getContactImage(String contactId, final ResultListener<Bitmap> listener)
	{
		restService.getContactImage(contactId).enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					try
					{
						listener.onSuccess(BitmapFactory.decodeStream(response.body().byteStream()));
					}
					catch (IOException e)
					{
						listener.onFailure(e, response.code(), e.getMessage());
					}
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Get contact image failure.");
				}
			}
		});
	}

	/**
	 * Expects a JSON object with a "name" entry. A missing or empty name is reported as failure
	 * with the HTTP code and a fixed message.
	 */
	public void getContactName(String contactId, final ResultListener<String> listener)
	{
		restService.getContactName(contactId).enqueue(new Callback<Map<String, String>>()
		{
			@Override
			public void onResponse(Response<Map<String, String>> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					String name = response.body().get("name");
					if (!TextUtils.isEmpty(name))
					{
						listener.onSuccess(name);
					}
					else
					{
						listener.onFailure(null, response.code(), "No name received");
					}
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Get constact name failure.");
				}
			}
		});
	}

	/**
	 * Reads the client configuration and passes on only its updateMode value.
	 */
	public void getUpdateMode(final ResultListener<Integer> listener)
	{
		restService.getClientConfiguration().enqueue(new Callback<ClientConfiguration>()
		{
			@Override
			public void onResponse(Response<ClientConfiguration> response, Retrofit retrofit)
			{
				if (response.isSuccess() && response.body() != null)
				{
					listener.onSuccess(response.body().updateMode);
				}
				else
				{
					listener.onFailure(null, response.code(), response.message());
				}
			}

			@Override
			public void onFailure(Throwable t)
			{
				if (t != null) {
					listener.onFailure(t, -1, t.getMessage());
				} else {
					listener.onFailure(t, -1, "Get update mode failure.");
				}
			}
		});
	}
	/**
	 * The listener hears only about failures; a 2xx reply is merely logged and onSuccess is never
	 * called.
	 */
	public void raiseEvent(int eventId, final ResultListener<Integer> listener) {
		restService.raiseEvent(eventId).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
				if (response.code() >= 200 && response.code() < 300) {
					Debugger.i("webservice", "Raise event success. " + response.code());
				}
				else {
					listener.onFailure(null, response.code(), "Event not raised. " + response.message());
				}
			}
			@Override
			public void onFailure(Throwable t) {
				listener.onFailure(t, -1, t.getMessage());
			}
		});
	}

	/**
	 * Mirrors raiseEvent: only non-2xx replies and transport failures reach the listener.
	 */
	public void deleteEvent(int eventId, final ResultListener<Integer> listener) {
		restService.deleteEvent(eventId).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
				if (response.code() >= 200 && response.code() < 300) {
					Debugger.i("webservice", "Delete event success. " + response.code());
				}
				else {
					listener.onFailure(null, response.code(), "Event not deleted. " + response.message());
				}
			}
			@Override
			public void onFailure(Throwable t) {
				listener.onFailure(t, -1, t.getMessage());
			}
		});
	}

	/**
	 * Callback base for the asynchronous requests. onFailure has an empty default, so a subclass
	 * that overrides only onSuccess silently ignores errors.
	 */
	public abstract static class ResultListener<T> {
		/**
		 * Successful HTTP response.
		 */
		public abstract void onSuccess(@NonNull T result);

		/**
		 * Unsuccessful HTTP response or network failure.
		 * @param t Exception thrown if network failure
		 * @param code HTTP error code (or -1 if Throwable rather than http error)
		 * @param error The error message
		 */
		public void onFailure(Throwable t, int code, String error) { }

	}

	/**
	 * Encodes token:secret in Base64 on one line. After sendDestroyToken clears the fields, string
	 * concatenation encodes the text "null:null" instead of failing.
	 */
	public String getTokenHeader()
	{
		return "Token " + Base64.encodeToString((token + ":" + secret).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Returns the in-memory token, which can differ from the global user's after
	 * sendCreateDeviceToken or sendDestroyToken.
	 */
	String getCurrentToken()
	{
		return token;
	}

	String getCurrentSecret()
	{
		return secret;
	}
}
