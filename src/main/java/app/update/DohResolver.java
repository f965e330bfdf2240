/*
 * Resolves host names to ordered lists of addresses. Hosts in the known set (per-instance pinned,
 * shared bootstrap or learned) go through DNS-over-HTTPS; all other hosts go through the system
 * resolver. For a known host, lookup checks a per-host expiring cache, then under a per-host lock
 * sends one wire-format A query across the DoH endpoints by rotation and parses the reply. It
 * caches the answer and records good IPs, which are persisted to shared preferences when a context
 * is given. collectAddresses merges the answer with stored good IPs and pinned or learned IPs,
 * shuffled in a fixed order per host. The constructor restores persisted good IPs, so they are in
 * place before the first lookup.
 */
package app.update;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DohResolver
{
	/**
	 * Endpoint URLs fixed at class load; each instance reads them through dohServers, and queryDoh
	 * walks them in rotation.
	 */
	public static final List DOH_ENDPOINTS;
	/**
	 * Host to public IPv4 strings, filled only by learnBootstrapIps and shared by every instance;
	 * putIfAbsent means the first registration for a host wins.
	 */
	public static final ConcurrentHashMap bootstrapHosts;
	/**
	 * The three base addresses plus one more, which collectAddresses always moves behind the other
	 * groups and which is never stored as a good IP.
	 */
	public static final List TRUSTED_IPS;
	/**
	 * Static pins, consulted by isTrustedDohUrl and the learn methods; isKnownHost and
	 * collectAddresses use the per-instance copy pinnedHosts instead, which addPinnedHosts can
	 * extend.
	 */
	public static final Map PINNED_HOSTS;
	/**
	 * Host to TRUSTED_IPS, shared by every instance and filled by learnHost.
	 */
	public static final ConcurrentHashMap learnedHosts;
	/**
	 * Optional event logger; each use copies it into a local first, so a concurrent reset to null
	 * cannot fail between the check and the call.
	 */
	public static volatile NetworkLogger eventSink = null;
	/**
	 * Incremented per DoH query and masked to 16 bits in queryDoh, so IDs wrap after 65535.
	 */
	public static final AtomicInteger queryIdCounter;
	public static final SecureRandom RANDOM;
	/**
	 * Host to an unmodifiable list of at most 16 IP strings, for at most 32 hosts; changed only
	 * while holding lock.
	 */
	public final ConcurrentHashMap goodIpsByHost;
	/**
	 * Guards every change to goodIpsByHost and the matching write to preferences.
	 */
	public final Object lock;
	/**
	 * Set to true by the constructor; when false, bootstrap and learned hosts are ignored by
	 * isKnownHost and collectAddresses.
	 */
	public final boolean learnEnabled;
	public final DohTransport dohTransport;
	public final DohTransport systemTransport;
	public final DohTransport timer;
	/**
	 * Host to a TimedList whose timestamp is an expiry in epoch milliseconds; an empty list marks
	 * a recent DoH failure.
	 */
	public final ConcurrentHashMap lookupCache;
	/**
	 * One monitor per host, so concurrent lookups of the same host send a single DoH query while
	 * other hosts proceed.
	 */
	public final ConcurrentHashMap hostLocks;
	public final SiteOriginStore context;
	/**
	 * Index of the last endpoint that returned addresses; the next query starts there.
	 */
	public final AtomicInteger rotateIndex;
	public final List dohServers;
	public final ConcurrentHashMap pinnedHosts;
	/**
	 * Random per instance, so address order is stable per host within one resolver but differs
	 * between resolvers.
	 */
	public final Long shuffleSeed;

	static
	{
		// Every literal passes through ipSetting, so one override replaces all four endpoints with
		// the same address.
		ArrayList<String> dohServers = new ArrayList();

		dohServers.add("https://" + ipSetting("223.5.5.5") + "/dns-query");
		dohServers.add("https://" + ipSetting("1.12.12.12") + "/dns-query");
		dohServers.add("https://" + ipSetting("223.6.6.6") + "/dns-query");
		dohServers.add("https://" + ipSetting("1.1.1.1") + "/dns-query");

		DOH_ENDPOINTS = Collections.unmodifiableList(dohServers);

		List<String> baseIps = Collections.unmodifiableList(
			Arrays.asList(ipSetting("203.0.113.10"), ipSetting("203.0.113.11"), ipSetting("203.0.113.12"))
		);
		List<String> breezeIps = Collections.unmodifiableList(
			Arrays.asList(ipSetting("203.0.113.20"), ipSetting("203.0.113.21"))
		);
		List<String> deepseekLandIps = Collections.unmodifiableList(
			Collections.singletonList(ipSetting("203.0.113.10"))
		);

		// Copy of the base list with one extra address appended; that extra one is the last-resort
		// address checked by string elsewhere in the class.
		ArrayList<String> trustedIps = new ArrayList(baseIps);
		trustedIps.add(ipSetting("203.0.113.30"));

		TRUSTED_IPS = Collections.unmodifiableList(trustedIps);
		// LinkedHashMap keeps insertion order in the unmodifiable view.
		LinkedHashMap<String, List<String>> pinnedHosts = new LinkedHashMap<>();

		pinnedHosts.put("node1.alpha.example", TRUSTED_IPS);
		pinnedHosts.put("node2.beta.example", TRUSTED_IPS);
		pinnedHosts.put("node2.alpha.example", TRUSTED_IPS);
		pinnedHosts.put("node3.beta.example", TRUSTED_IPS);
		pinnedHosts.put("node3.alpha.example", TRUSTED_IPS);
		pinnedHosts.put("node4.beta.example", breezeIps);
		pinnedHosts.put("alpha.example", deepseekLandIps);
		pinnedHosts.put("files.alpha.example", deepseekLandIps);
		PINNED_HOSTS = Collections.unmodifiableMap(pinnedHosts);
		learnedHosts = new ConcurrentHashMap();
		bootstrapHosts = new ConcurrentHashMap();
		queryIdCounter = new AtomicInteger(1);
		RANDOM = new SecureRandom();
	}

	/**
	 * The system property "land.net.ipOverride", when set, replaces every IP literal named above
	 * (the DoH servers, the pinned and the last-resort addresses) with its value, such as
	 * 127.0.0.1. Unset, the literal stays.
	 */
	public static String ipSetting(String literal)
	{
		String override = System.getProperty("land.net.ipOverride");
		return override == null || override.trim().isEmpty() ? literal : override.trim();
	}

	public DohResolver(SiteOriginStore context)
	{
		goodIpsByHost = new ConcurrentHashMap();
		lock = new Object();
		lookupCache = new ConcurrentHashMap();
		hostLocks = new ConcurrentHashMap();
		rotateIndex = new AtomicInteger(0);
		this.dohServers = DOH_ENDPOINTS;
		this.pinnedHosts = new ConcurrentHashMap(PINNED_HOSTS);
		this.learnEnabled = true;
		this.dohTransport = new DohTransport();
		this.systemTransport = new DohTransport();
		this.timer = new DohTransport();
		this.context = context;
		// Drawn from SecureRandom once per instance and never changed, which keeps
		// shuffleDeterministic stable for the resolver's lifetime.
		this.shuffleSeed = Long.valueOf(RANDOM.nextLong());

		// Without a context, nothing is restored here and storeGoodIps never persists.
		if (context != null)
		{
			String serializedIps = null;

			try
			{
				// A RuntimeException from preferences is treated like an empty value, so
				// construction goes on with an empty good-IP table.
				serializedIps = context.context.getSharedPreferences("deepseek_site_origins", Context.MODE_PRIVATE).getString("trusted_dns_good_ips", "");
			}
			catch (RuntimeException ignored)
			{
				serializedIps = "";
			}

			if (serializedIps != null && !serializedIps.trim().isEmpty())
			{
				// Restore persisted good IPs: at most 32 hosts and 16 IPs per host.
				synchronized (lock)
				{
					// Persisted format is one "host=ip,ip" per line, the same that
					// serializeGoodIps writes; both LF and CRLF line ends are accepted.
					String[] lines = serializedIps.split("\\r?\\n");

					for (String line : lines)
					{
						if (goodIpsByHost.size() >= 32)
							break;

						int separator = line.indexOf('=');

						if (separator <= 0 || separator >= line.length() - 1)
							continue;

						// Host keys go through the same normalization as the learn methods; null
						// or reserved hosts are dropped.
						String host = SiteOriginPolicy.normalizeHost(line.substring(0, separator));

						if (host == null || SiteOriginPolicy.isReservedHost(host))
							continue;

						LinkedHashSet<String> goodIps = new LinkedHashSet();
						String[] entries = line.substring(separator + 1).split(",");

						for (String entry : entries)
						{
							String ip = entry.trim();
							InetAddress address = parseIpv4(ip);

							// Each entry must parse as a dotted quad, pass isPublicIpv4 and not be
							// the last-resort address; other entries are dropped silently.
							if (address != null && isPublicIpv4(address) && !"203.0.113.30".equals(ip))
							{
								goodIps.add(ip);

								if (goodIps.size() >= 16)
									break;
							}
						}

						if (!goodIps.isEmpty())
							goodIpsByHost.put(host, Collections.unmodifiableList(new ArrayList(goodIps)));
					}
				}
			}
		}
	}

	/**
	 * Registers each element through learnHost and ignores its result; a null or empty set does
	 * nothing.
	 */
	public static void learnHosts(Set hosts)
	{
		if (hosts == null || hosts.isEmpty())
			return;

		Iterator iterator = hosts.iterator();

		while (iterator.hasNext())
			learnHost((String)iterator.next());
	}

	/**
	 * Builds an RFC 1035 query: a 12-byte header with the given ID, recursion desired and one
	 * question, then the name as length-prefixed labels, then QTYPE and QCLASS. Example: host
	 * "a.bc" with qtype 1 gives labels 01 'a' 02 'b' 'c' 00, then 00 01 00 01.
	 */
	public static byte[] buildQuery(int queryId, String host, int qtype) 
	{
		String normalizedHost = normalizeHost(host);
		ByteArrayOutputStream query = new ByteArrayOutputStream(64);

		// The ID is written big-endian; 0x1234 becomes 0x12 then 0x34.
		query.write(queryId >>> 8 & 0xFF);
		query.write(queryId & 0xFF);
		// Flags 0x0100: only the recursion-desired bit is set.
		query.write(1);
		query.write(0);
		// QDCOUNT of 1; the six zero bytes after it set the answer, authority and additional
		// counts to 0.
		query.write(0);
		query.write(1);
		query.write(0);
		query.write(0);
		query.write(0);
		query.write(0);
		query.write(0);
		query.write(0);

		// normalizeHost already removed trailing dots, but a leading or doubled dot, or an empty
		// host, yields an empty label and throws below.
		String[] labels = normalizedHost.split("\\.");

		for (String labelRecord : labels)
		{
			// US_ASCII encoding turns each non-ASCII character into '?', so such a label is sent
			// as written, not rejected.
			byte[] encodedLabel = labelRecord.getBytes(StandardCharsets.US_ASCII);

			if (encodedLabel.length == 0 || encodedLabel.length > 63)
				throw new IllegalArgumentException("Invalid DNS label");

			query.write(encodedLabel.length);
			query.write(encodedLabel, 0, encodedLabel.length);
		}

		// The zero-length root label ends the name.
		query.write(0);
		// QTYPE high byte is always 0, so only types up to 255 are encoded correctly.
		query.write(0);
		query.write(qtype & 255);
		// QCLASS 1, the Internet class.
		query.write(0);
		query.write(1);

		return query.toByteArray();
	}

	public static boolean hasText(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isTrustedDohUrl(String url)
	{
		if (!hasText(url))
			return false;

		try
		{
			URI uri = URI.create(url.trim());
			String host = uri.getHost();
			String scheme = uri.getScheme();

			return "https".equalsIgnoreCase(scheme)
				&& uri.getRawUserInfo() == null
				&& host != null
				&& (PINNED_HOSTS.containsKey(normalizeHost(host)) || bootstrapHosts.containsKey(normalizeHost(host)) || learnedHosts.containsKey(normalizeHost(host)));
		}
		catch (IllegalArgumentException ignored)
		{
			return false;
		}
	}

	public static boolean isPublicIpv4(InetAddress address)
	{
		if (!(address instanceof Inet4Address))
			return false;

		byte[] raw = address.getAddress();

		if (raw.length != 4)
			return false;

		int first = raw[0] & 255;
		int second = raw[1] & 255;
		int third = raw[2] & 255;

		if (first != 0 && first != 10 && first != 127)
		{
			if (first == 100 && second >= 64 && second <= 127)
				return false;

			if (first == 169 && second == 254)
				return false;

			if (first == 172 && second >= 16 && second <= 31)
				return false;

			if (first == 192 && second == 168)
				return false;

			if (first == 192 && second == 0) 
			{
				if (third == 0 || third == 2)
					return false;
			}

			if (first == 198 && (second == 18 || second == 19))
				return false;

			if (first == 198 && second == 51 && third == 100)
				return false;

			if (first == 203 && second == 0 && third == 113)
				return false;

			return first < 224;
		}

		return false;
	}

	/**
	 * Trims, lowercases with Locale.ROOT so results do not depend on the device locale, and strips
	 * every trailing dot: "Example.COM.." becomes "example.com".
	 */
	public static String normalizeHost(String host)
	{
		String normalized = host.trim().toLowerCase(Locale.ROOT);

		while (normalized.endsWith("."))
			normalized = normalized.substring(0, normalized.length() - 1);

		return normalized;
	}

	public static DnsAnswer parseDnsResponse(byte[] response) throws IOException 
	{
		if (response == null || response.length < 12)
			throw new IOException("DNS response too short");

		// Bytes 2 and 3 hold the flags; the low four bits are the response code.
		int flags = (response[2] & 255) << 8 | response[3] & 255;
		int rcode = flags & 15;

		// The top flag bit must be set, marking a response, and the response code must be 0.
		if ((flags & 32768) == 0 || rcode != 0)
			throw new IOException("DNS error rcode=" + rcode);

		int questionCount = (response[4] & 255) << 8 | response[5] & 255;
		int answerCount = (response[6] & 255) << 8 | response[7] & 255;
		int cursor = 12;

		// Each question is a name followed by 4 bytes of type and class.
		for (int index = 0; index < questionCount; ++index) 
		{
			cursor = skipName(response, cursor);
			cursor += 4;

			if (cursor > response.length)
				throw new IOException("Truncated DNS question");
		}

		ArrayList<InetAddress> addresses = new ArrayList();
		long minimumTtl = Long.MAX_VALUE;

		for (int index = 0; index < answerCount; ++index)
		{
			cursor = skipName(response, cursor);

			// Each answer has a name, then a fixed 10 bytes: type, class, TTL and rdata length.
			if (cursor + 10 > response.length)
				throw new IOException("Truncated DNS answer header");

			int type = (response[cursor] & 255) << 8 | response[cursor + 1] & 255;

			int recordClass = (response[cursor + 2] & 255) << 8 | response[cursor + 3] & 255;

			// The TTL is read as an unsigned 32-bit value into a long, so large values never turn
			// negative.
			long ttl = (long)(response[cursor + 4] & 255) << 24 | (long)(response[cursor + 5] & 255) << 16 | (long)(response[cursor + 6] & 255) << 8 | (long)(response[cursor + 7] & 255);

			int rdLength = (response[cursor + 8] & 255) << 8 | response[cursor + 9] & 255;

			cursor += 10;

			if (cursor + rdLength > response.length)
				throw new IOException("Truncated DNS rdata");

			// Only 4-byte A records in class IN are kept; CNAME and other records are skipped by
			// their rdata length.
			if (type == 1 && recordClass == 1 && rdLength == 4)
			{
				InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(response, cursor, cursor + rdLength));

				// Non-public addresses are dropped and have no effect on the TTL.
				if (isPublicIpv4(address))
				{
					addresses.add(address);

					if (ttl < minimumTtl)
						minimumTtl = ttl;
				}
			}

			cursor += rdLength;
		}

		// TTL is the smallest among kept records, or 60 seconds if none were kept; records with
		// 300 and 120 give 120.
		return new DnsAnswer(addresses, minimumTtl == Long.MAX_VALUE ? 60L : minimumTtl);
	}

	public static InetAddress parseIpv4(String value) 
	{
		if (value == null)
			return null;

		String[] parts = value.split("\\.");

		if (parts.length != 4)
			return null;

		byte[] raw = new byte[4];

		try
		{
			for (int index = 0; index < 4; ++index)
			{
				int octet = Integer.parseInt(parts[index]);

				if (octet < 0 || octet > 255)
					return null;

				raw[index] = (byte)octet;
			}

			return InetAddress.getByAddress(raw);
		} 
		catch (Exception ignored)
		{
			return null;
		}
	}

	/**
	 * Uses the same header and question checks as parseDnsResponse, then joins the length-prefixed
	 * strings of each TXT record in class IN into one UTF-8 string. Example: rdata 03 'a' 'b' 'c'
	 * 02 'd' 'e' gives "abcde". TTLs are ignored.
	 */
	public static ArrayList parseTxtRecords(byte[] response) throws IOException 
	{
		if (response == null || response.length < 12)
			throw new IOException("DNS response too short");

		int flags = (response[2] & 255) << 8 | response[3] & 255;
		int rcode = flags & 15;

		if ((flags & 0x8000) == 0 || rcode != 0)
			throw new IOException("DNS error rcode=" + rcode);

		int questionCount = (response[4] & 255) << 8 | response[5] & 255;
		int answerCount = (response[6] & 255) << 8 | response[7] & 255;
		int cursor = 12;

		for (int index = 0; index < questionCount; ++index)
		{
			cursor = skipName(response, cursor);
			cursor += 4;

			if (cursor > response.length)
				throw new IOException("Truncated DNS question");
		}

		ArrayList<String> records = new ArrayList();

		for (int index = 0; index < answerCount; ++index) 
		{
			cursor = skipName(response, cursor);

			if (cursor + 10 > response.length)
				throw new IOException("Truncated DNS answer header");

			int type = (response[cursor] & 255) << 8 | response[cursor + 1] & 255;

			int recordClass = (response[cursor + 2] & 255) << 8 | response[cursor + 3] & 255;

			int rdLength = (response[cursor + 8] & 255) << 8 | response[cursor + 9] & 255;

			cursor += 10;

			if (cursor + rdLength > response.length)
				throw new IOException("Truncated DNS rdata");

			if (type == 16 && recordClass == 1 && rdLength > 0) 
			{
				ByteArrayOutputStream txtValue = new ByteArrayOutputStream(rdLength);
				int txtCursor = cursor;

				while (txtCursor < cursor + rdLength) 
				{
					int segmentLength = response[txtCursor++] & 255;

					// A segment running past its record's rdata fails the whole parse.
					if (txtCursor + segmentLength > cursor + rdLength)
						throw new IOException("Truncated DNS TXT segment");

					txtValue.write(response, txtCursor, segmentLength);
					txtCursor += segmentLength;
				}

				records.add(new String(txtValue.toByteArray(), StandardCharsets.UTF_8));
			}

			cursor += rdLength;
		}

		return records;
	}

	/**
	 * Registers a host that is not reserved and not statically pinned, with its filtered public
	 * IPs; true only for the first registration. If no IP passes the filter, the host is still
	 * stored with an empty list and so becomes a known host.
	 */
	public static boolean learnBootstrapIps(String host, List ips) 
	{
		String normalized = SiteOriginPolicy.normalizeHost(host);

		if (normalized != null 
			&& !SiteOriginPolicy.isReservedHost(normalized) 
			&& !PINNED_HOSTS.containsKey(normalized))
		{
			List<String> publicIps = filterPublicIps(ips);
			return bootstrapHosts.putIfAbsent(normalized, publicIps) == null;
		}

		return false;
	}

	/**
	 * Maps an allowed custom host to TRUSTED_IPS unless it is statically pinned; true only when
	 * newly added.
	 */
	public static boolean learnHost(String host)
	{
		String normalized = SiteOriginPolicy.normalizeHost(host);
		return normalized != null && SiteOriginPolicy.isAllowedCustomHost(normalized) && !PINNED_HOSTS.containsKey(normalized) && learnedHosts.putIfAbsent(normalized, TRUSTED_IPS) == null;
	}

	public static List filterPublicIps(List ips) 
	{
		if (ips == null || ips.isEmpty())
			return Collections.emptyList();

		LinkedHashSet<String> publicIps = new LinkedHashSet();
		Iterator<String> iterator = ips.iterator();

		while (iterator.hasNext()) 
		{
			String ip = (String)iterator.next();

			if (ip == null)
				continue;

			String trimmed = ip.trim();
			InetAddress address = parseIpv4(trimmed);

			if (address != null && isPublicIpv4(address))
				publicIps.add(trimmed);
		}

		return publicIps.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(publicIps));
	}

	/**
	 * Returns the offset just past a name without following compression pointers. A zero byte ends
	 * the name, and a pointer (top bits 11) ends it two bytes on. Example: 03 'w' 'w' 'w' C0 0C at
	 * offset 12 returns 18. Top bits 01 or 10, more than 128 labels, or running off the end throw.
	 */
	public static int skipName(byte[] response, int cursor) throws IOException 
	{
		int jumps = 0;

		while (cursor < response.length) 
		{
			int length = response[cursor] & 255;

			if (length == 0)
				return cursor + 1;

			if ((response[cursor] & 192) == 192) 
			{
				if (cursor + 2 > response.length)
					throw new IOException("Truncated DNS pointer");

				return cursor + 2;
			}

			if ((response[cursor] & 192) != 0)
				throw new IOException("Invalid DNS label");

			cursor += 1 + length;

			if (++jumps > 128)
				throw new IOException("DNS name too long");
		}

		throw new IOException("Unterminated DNS name");
	}

	/**
	 * Pins each allowed host to TRUSTED_IPS for this instance only, keeping any existing pin, and
	 * with learnEnabled also adds it to the shared learned hosts.
	 */
	public final void addPinnedHosts(Set hosts)
	{
		if (hosts != null && !hosts.isEmpty())
		{
			Iterator iterator = hosts.iterator();

			while (iterator.hasNext())
			{
				String normalizedHost = SiteOriginPolicy.normalizeHost((String)iterator.next());

				if (normalizedHost != null && SiteOriginPolicy.isAllowedCustomHost(normalizedHost))
				{
					pinnedHosts.putIfAbsent(normalizedHost, TRUSTED_IPS);

					if (learnEnabled)
						learnHost(normalizedHost);
				}
			}
		}
	}

	/**
	 * Decides which path lookup takes: known hosts use DoH, others use only the system resolver.
	 */
	public final boolean isKnownHost(String host)
	{
		String normalizedHost = normalizeHost(host);
		return pinnedHosts.containsKey(normalizedHost) || learnEnabled && (bootstrapHosts.containsKey(normalizedHost) || learnedHosts.containsKey(normalizedHost));
	}

	/**
	 * Keeps up to 16 public IPv4 strings, excluding the last-resort address. Nothing is stored
	 * when that leaves none, when the list equals the stored one, or when 32 other hosts are
	 * already stored. Each change rewrites the whole table to preferences.
	 */
	public final void storeGoodIps(String host, List addresses) 
	{
		if (addresses == null || addresses.isEmpty())
			return;

		LinkedHashSet<String> validIps = new LinkedHashSet();
		Iterator iterator = addresses.iterator();

		while (iterator.hasNext()) 
		{
			InetAddress address = (InetAddress)iterator.next();

			if (address == null || !isPublicIpv4(address))
				continue;

			String ip = address.getHostAddress();

			if ("203.0.113.30".equals(ip))
				continue;

			validIps.add(ip);

			if (validIps.size() >= 16)
				break;
		}

		if (validIps.isEmpty())
			return;

		List snapshot = Collections.unmodifiableList(new ArrayList(validIps));
		String serialized = null;

		synchronized (lock)
		{
			// List equality depends on order, so the same IPs in a different order count as a
			// change and are written again.
			if (snapshot.equals(goodIpsByHost.get(host)))
				return;

			if (!goodIpsByHost.containsKey(host) && goodIpsByHost.size() >= 32)
				return;

			goodIpsByHost.put(host, snapshot);

			if (context != null)
				serialized = serializeGoodIps();

			// Written under the lock, so a later serialization is never overwritten by an older one.
			if (serialized != null) 
			{
				try 
				{
					context.context.getSharedPreferences("deepseek_site_origins", Context.MODE_PRIVATE).edit().putString("trusted_dns_good_ips", serialized).apply();
				} 
				catch (RuntimeException ignored) 
				{
					// Keep the process-local trusted IP cache if persistence is unavailable.
				}
			}
		}
	}

	public final TaggedValue lookup(String host) throws IOException
	{
		String normalizedHost = normalizeHost(host);

		if (normalizedHost.isEmpty())
			throw new IOException("Empty host");

		// Hosts outside the known set go through the system resolver only, IPv4 first.
		if (!isKnownHost(normalizedHost))
		{
			InetAddress[] resolved = InetAddress.getAllByName(normalizedHost);

			if (resolved == null || resolved.length == 0)
				throw new IOException("Empty DNS result");

			// IPv4 addresses come first and all others follow; these results skip the
			// public-address filter and collectAddresses.
			ArrayList<InetAddress> ipv4Addresses = new ArrayList<>(resolved.length);
			ArrayList<InetAddress> fallbackAddresses = new ArrayList<>();
			int index = 0;

			while (index < resolved.length)
			{
				InetAddress address = resolved[index];

				if (address != null)
				{
					if (address instanceof Inet4Address)
						ipv4Addresses.add(address);
					else
						fallbackAddresses.add(address);
				}

				++index;
			}

			ipv4Addresses.addAll(fallbackAddresses);

			if (ipv4Addresses.isEmpty())
				throw new IOException("Empty DNS result");

			// False marks the result as not taken from the cache.
			return new TaggedValue(ipv4Addresses, false);
		}

		long now = System.currentTimeMillis();
		TimedList cachedEntry = (TimedList)lookupCache.get(normalizedHost);

		// A future expiry is a hit: a non-empty entry is served with flag true, while an empty
		// entry is a failure marker that goes to the fallback. There, elapsed -1 stops any event
		// from being logged.
		if (cachedEntry != null && cachedEntry.timestamp > now)
		{
			if (!cachedEntry.items.isEmpty())
			{
				ArrayList<InetAddress> cachedAddresses = collectAddresses(normalizedHost, cachedEntry.items);
				return new TaggedValue(cachedAddresses, true);
			}

			ArrayList<InetAddress> fallbackAddresses = fallbackLookup(normalizedHost, -1L);
			return new TaggedValue(fallbackAddresses, false);
		}

		// A lock per host serializes misses for that host only; the cache is checked again inside,
		// because another thread may have filled it while this one waited.
		Object lock = hostLocks.computeIfAbsent(normalizedHost, ignored -> new Object());

		synchronized (lock)
		{
			long refreshedNow = System.currentTimeMillis();
			TimedList refreshedEntry = (TimedList)lookupCache.get(normalizedHost);

			if (refreshedEntry != null && refreshedEntry.timestamp > refreshedNow)
			{
				if (!refreshedEntry.items.isEmpty())
				{
					ArrayList<InetAddress> cachedAddresses = collectAddresses(normalizedHost, refreshedEntry.items);
					return new TaggedValue(cachedAddresses, true);
				}

				ArrayList<InetAddress> fallbackAddresses = fallbackLookup(normalizedHost, -1L);
				return new TaggedValue(fallbackAddresses, false);
			}

			long startMs = System.currentTimeMillis();
			DnsAnswer dohResult = queryDoh(normalizedHost);
			long endMs = System.currentTimeMillis();
			long elapsedMs = Math.max(0L, endMs - startMs);

			if (dohResult != null && !dohResult.addresses.isEmpty())
			{
				// Answers that took 1200 ms or more are still used, but a slow event is logged.
				if (elapsedMs >= 1200L)
				{
					NetworkLogger sink = eventSink;

					if (sink != null)
					{
						try { sink.logDnsResolve("slow_doh", "DOH_SLOW", Math.max(0L, elapsedMs)); }
						catch (RuntimeException ignored) {}
					}
				}

				// TTL is clamped to 30 s to 300 s: 5 s gives 30000 ms, 60 s gives 60000 ms, 3600 s
				// gives 300000 ms.
				long ttlMs = Math.max(30000L, Math.min(300000L, dohResult.ttlSeconds * 1000L));
				ArrayList<InetAddress> dohAddresses = dohResult.addresses;
				List<InetAddress> cachedAddresses = Collections.unmodifiableList(new ArrayList(dohAddresses));
				lookupCache.put(normalizedHost, new TimedList(cachedAddresses, endMs + ttlMs));
				// storeGoodIps takes the instance lock inside this per-host lock, so the order is
				// always the host lock first.
				storeGoodIps(normalizedHost, cachedAddresses);
				ArrayList<InetAddress> addresses = collectAddresses(normalizedHost, cachedAddresses);
				return new TaggedValue(addresses, false);
			}

			// Remember the DoH failure briefly so the next lookups skip straight to the fallback.
			if (!dohServers.isEmpty())
				lookupCache.put(normalizedHost, new TimedList(Collections.emptyList(), endMs + 15000L));

			// elapsedMs is never negative here, so the fallback logs which source served the host.
			ArrayList<InetAddress> fallbackResult = fallbackLookup(normalizedHost, elapsedMs);
			return new TaggedValue(fallbackResult, false);
		}
	}

	/**
	 * Builds one query and sends the same bytes to each endpoint in turn, starting at the last
	 * successful one. With 4 endpoints and rotateIndex 2 the order is 2, 3, 0, 1. Any exception or
	 * an answer with no usable addresses moves on to the next endpoint; null means all of them
	 * failed.
	 */
	public final DnsAnswer queryDoh(String normalizedHost)
	{
		int serverCount = dohServers.size();

		if (serverCount == 0)
			return null;

		byte[] dnsQuery = buildQuery(queryIdCounter.getAndIncrement() & 65535, normalizedHost, 1);
		int startIndex = Math.floorMod(rotateIndex.get(), serverCount);
		int attemptIndex = 0;

		while (attemptIndex < serverCount)
		{
			int serverIndex = (startIndex + attemptIndex) % serverCount;

			try
			{
				String dohUrl = (String)dohServers.get(serverIndex);
				byte[] responseBody = DohTransport.postDnsQuery(dohUrl, dnsQuery);
				DnsAnswer result = parseDnsResponse(responseBody);

				if (!result.addresses.isEmpty())
				{
					rotateIndex.set(serverIndex);
					return result;
				}
			}
			catch (Exception ignored)
			{
			}

			++attemptIndex;
		}

		return null;
	}

	/**
	 * Asks the system resolver, ignoring its errors, and keeps only public IPv4 results;
	 * collectAddresses then adds stored and pinned addresses. A negative elapsedMs suppresses
	 * logging; otherwise the event says whether system results existed or only static ones were
	 * used.
	 */
	public final ArrayList fallbackLookup(String normalizedHost, long elapsedMs) throws IOException 
	{
		InetAddress[] systemResolved = null;

		try 
		{
			systemResolved = InetAddress.getAllByName(normalizedHost);
		} 
		catch (IOException ignored) 
		{
			systemResolved = null;
		}

		ArrayList<InetAddress> fallbackAddresses = new ArrayList();

		if (systemResolved != null) 
		{
			int index;

			for (index = 0; index < systemResolved.length; ++index)
			{
				InetAddress address = systemResolved[index];

				if (address == null || !isPublicIpv4(address))
					continue;

				fallbackAddresses.add(address);
			}
		}

		try 
		{
			ArrayList<InetAddress> combinedAddresses = collectAddresses(normalizedHost, fallbackAddresses);

			if (elapsedMs >= 0L)
			{
				String fallbackSource = fallbackAddresses.isEmpty() ? "fallback_static" : "fallback_system";
				String fallbackDetail = fallbackAddresses.isEmpty() ? "DOH_AND_SYS_FAILED" : "DOH_FAILED";
				NetworkLogger sink = eventSink;

				if (sink != null)
				{
					try { sink.logDnsResolve(fallbackSource, fallbackDetail, Math.max(0L, elapsedMs)); }
					catch (RuntimeException ignored) {}
				}
			}

			return combinedAddresses;
		} 
		catch (IOException dnsFailure) 
		{
			// Reached only when every source was empty; the failure is logged, then rethrown to
			// the caller.
			if (elapsedMs >= 0L)
			{
				NetworkLogger sink = eventSink;

				if (sink != null)
				{
					try { sink.logDnsResolve("failed", "ALL_FAILED", Math.max(0L, elapsedMs)); }
					catch (RuntimeException ignored) {}
				}
			}

			throw dnsFailure;
		}
	}

	/**
	 * Hosts are sorted so the same table always gives the same text, in the "host=ip,ip" lines the
	 * constructor parses.
	 */
	public final String serializeGoodIps() 
	{
		StringBuilder builder = new StringBuilder();
		ArrayList<String> hostKeys = new ArrayList(goodIpsByHost.keySet());
		Collections.sort(hostKeys);

		for (String host : hostKeys) 
		{
			List addresses = (List)goodIpsByHost.get(host);

			if (addresses == null || addresses.isEmpty())
				continue;

			if (builder.length() > 0) 
				builder.append('\n');

			builder.append(host);
			builder.append('=');
			builder.append(String.join(",", addresses));
		}

		return builder.toString();
	}

	// Shuffles with a seed derived from the instance seed, the group and the host, so the order is stable per host.
	public final void shuffleDeterministic(ArrayList addresses, String host, long seedFactor) 
	{
		// A list of zero or one element, or a null seed, is left as is.
		if (shuffleSeed == null || addresses.size() <= 1)
			return;

		long seed = shuffleSeed;
		// Mixes the group factor into the instance seed, then folds in each host character with a
		// multiply-by-31 step; equal inputs give the same seed, and so the same permutation from
		// java.util.Random.
		seed ^= seedFactor * -7046029254386353131L;
		int index;

		for (index = 0; index < host.length(); ++index)
			seed = seed * 31L ^ (long)host.charAt(index);

		Collections.shuffle(addresses, new Random(seed));
	}

	// Order: given addresses, cached good IPs, then pinned or learned IPs; the last-resort IP comes last.
	public final ArrayList collectAddresses(String host, List addresses) throws IOException
	{
		// The LinkedHashSet drops duplicates across groups, so an address found in several groups
		// keeps its earliest position.
		LinkedHashSet<InetAddress> orderedAddresses = new LinkedHashSet();
		Iterator iterator;

		if (addresses != null && !addresses.isEmpty()) 
		{
			ArrayList<InetAddress> shuffleableAddresses = new ArrayList();
			ArrayList<InetAddress> deprioritizedAddresses = new ArrayList();
			iterator = addresses.iterator();

			while (iterator.hasNext()) 
			{
				InetAddress address = (InetAddress)iterator.next();

				if (address == null)
				{
					continue;
				}
				else
				{
					// In the given list the last-resort address is moved only to the end of this
					// group, ahead of stored and pinned addresses.
					if ("203.0.113.30".equals(address.getHostAddress()))
					{
						deprioritizedAddresses.add(address);
						continue;
					}
					else
					{
						shuffleableAddresses.add(address);
					}
				}
			}

			shuffleDeterministic(shuffleableAddresses, host, 1L);
			orderedAddresses.addAll(shuffleableAddresses);
			orderedAddresses.addAll(deprioritizedAddresses);
		}

		List<String> cachedGoodIps = (List<String>)goodIpsByHost.get(host);
		ArrayList<InetAddress> trustedLastResortAddresses = new ArrayList();

		if (cachedGoodIps != null && !cachedGoodIps.isEmpty()) 
		{
			ArrayList<InetAddress> shuffleableCachedAddresses = new ArrayList();
			iterator = cachedGoodIps.iterator();

			while (iterator.hasNext())
			{
				String ip = (String)iterator.next();
				InetAddress address = parseIpv4(ip);

				// Stored good IPs must pass isPublicIpv4, whereas pinned and learned IPs below are
				// only parsed.
				if (address == null || !isPublicIpv4(address))
				{
					continue;
				}
				else
				{
					if ("203.0.113.30".equals(ip))
					{
						trustedLastResortAddresses.add(address);
						continue;
					}
					else
					{
						shuffleableCachedAddresses.add(address);
					}
				}
			}

			shuffleDeterministic(shuffleableCachedAddresses, host, 2L);
			orderedAddresses.addAll(shuffleableCachedAddresses);
		}

		// Precedence is this instance's pins, then bootstrap hosts, then learned hosts; the latter
		// two only with learnEnabled.
		List<String> knownTrustedIps = (List<String>)pinnedHosts.get(host);

		if (knownTrustedIps == null && learnEnabled)
		{
			knownTrustedIps = (List<String>)bootstrapHosts.get(host);

			if (knownTrustedIps == null)
				knownTrustedIps = (List<String>)learnedHosts.get(host);
		}

		if (knownTrustedIps != null && !knownTrustedIps.isEmpty()) 
		{
			ArrayList<InetAddress> shuffleablePinnedAddresses = new ArrayList();
			iterator = knownTrustedIps.iterator();

			while (iterator.hasNext())
			{
				String ip = (String)iterator.next();
				InetAddress address = parseIpv4(ip);

				if (address == null)
				{
					continue;
				}
				else
				{
					if ("203.0.113.30".equals(ip))
					{
						trustedLastResortAddresses.add(address);
						continue;
					}
					else
					{
						shuffleablePinnedAddresses.add(address);
					}
				}
			}

			shuffleDeterministic(shuffleablePinnedAddresses, host, 3L);
			orderedAddresses.addAll(shuffleablePinnedAddresses);
		}

		orderedAddresses.addAll(trustedLastResortAddresses);

		// Throws when every group is empty; lookup and fallbackLookup pass this IOException on.
		if (orderedAddresses.isEmpty())
			throw new IOException("Unable to resolve host: " + host);

		return new ArrayList(orderedAddresses);
	}
}
