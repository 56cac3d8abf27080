/*
 * STAND-IN, not the real device: a plain-Java replacement for the AT288 Bluetooth UHF reader, which
 * no machine here has. It speaks the reader side of shared/PROTOCOL.md over a pair of streams (the
 * bytes the service writes, and the bytes the service reads), and computes every answer from what
 * it was sent and the tags it holds.
 */
package com.ellevio.at288.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads tags from a comma-separated file, skipping lines that start with '#' or lack five fields,
 * and keeps each tag's four memory banks as hex text. On its own thread it then reads bytes,
 * starts a command at '>' and ends it at a newline, dropping a trailing CR. answer dispatches on
 * the command's first character to the inventory, memory, lock, kill, property and extended
 * handlers, and each reply goes out as '>' plus body plus CRLF. Properties, defaults, extended
 * settings and the stored EPC list are shared state: 'S' copies properties into defaults, 'D'
 * restores them, inventory appends EPCs unless extended setting 6 is "0", and 'xb' reports the
 * count and clears the list.
 */
public class ReaderStandIn implements Runnable
{
	private static final String FIRMWARE_VERSION = "STANDIN-1.0";

	// One tag in the field: its four memory banks as hex text, and the banks locked by 'l'.
	private static class Tag
	{
		final StringBuilder[] banks = new StringBuilder[4];
		final Set<Integer> locked = new HashSet<Integer>();

		Tag(String epc, String tid, String user, String access, String kill)
		{
			banks[0] = new StringBuilder(kill + access);
			banks[1] = new StringBuilder(String.format("0000%04X", (epc.length() / 4) << 11) + epc);
			banks[2] = new StringBuilder(tid);
			banks[3] = new StringBuilder(user);
		}

		String epc() { return banks[1].substring(8); }
		String pcEpc() { return banks[1].substring(4); }
		String tid() { return banks[2].toString(); }
		String access() { return banks[0].substring(8, 16); }
		String kill() { return banks[0].substring(0, 8); }
	}

	private final InputStream input;
	private final OutputStream output;
	private final List<Tag> tags = new ArrayList<Tag>();
	private final Map<String, String> defaults = new LinkedHashMap<String, String>();
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final Map<String, String> extended = new LinkedHashMap<String, String>();
	private final List<String> stored = new ArrayList<String>();

	/**
	 * @param input  what the service writes
	 * @param output what the service reads
	 * @param tagsFile one tag a line: EPC, TID, user memory, access password, kill password
	 */
	public ReaderStandIn(InputStream input, OutputStream output, Path tagsFile) throws IOException
	{
		this.input = input;
		this.output = output;
		for (String line : Files.readAllLines(tagsFile))
		{
			String[] f = line.trim().split(",");
			if (!line.startsWith("#") && f.length == 5)
			{
				tags.add(new Tag(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim()));
			}
		}
		for (String p : new String[] { "b1", "c0", "e1", "f0", "i0", "j100", "k1", "00", "p30", "q4", "w00000000",
				"x0", "y0", "90", ";0", "80", "s0", "[0", "]15", "B0" })
		{
			defaults.put(p.substring(0, 1), p.substring(1));
		}
		for (int port = 1; port <= 4; port++)
		{
			defaults.put("p" + port, "30");
		}
		defaults.put("v", FIRMWARE_VERSION);
		properties.putAll(defaults);
		for (String x : new String[] { "10", "230", "30", "40", "50", "60", "80", "n00000000", "s00000000" })
		{
			extended.put(x.substring(0, 1), x.substring(1));
		}
	}

	/** Starts answering on a thread of its own, which lives as long as the link. */
	public ReaderStandIn start()
	{
		Thread thread = new Thread(this, "ReaderStandIn");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	@Override
	public void run()
	{
		ByteArrayOutputStream body = null;
		try
		{
			int b;
			while ((b = input.read()) >= 0)
			{
				if (b == '>')
				{
					body = new ByteArrayOutputStream();
				}
				else if (b == '\n' && body != null)
				{
					String text = body.toString(StandardCharsets.US_ASCII);
					answer(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
					body = null;
				}
				else if (body != null)
				{
					body.write(b);
				}
			}
		}
		catch (IOException e)
		{
			// The link is gone: the stand-in stops with it.
		}
	}

	private void send(String body) throws IOException
	{
		output.write((">" + body + "\r\n").getBytes(StandardCharsets.US_ASCII));
		output.flush();
	}

	private void answer(String body) throws IOException
	{
		char command = body.isEmpty() ? ' ' : body.charAt(0);
		String[] p = body.length() > 1 ? body.substring(1).split(",", -1) : new String[] { "" };
		switch (command)
		{
		case 'f':
		case 'd':
		case 'j':
		case 'e':
			inventory(command, p);
			break;
		case '3':
			send("A3");
			break;
		case 'r':
		case 'w':
			memory(command, p);
			break;
		case 'l':
			lock(p);
			break;
		case 'k':
			kill(p[0]);
			break;
		case 'g':
		case 's':
			property(command, body.substring(1));
			break;
		case 'D':
			properties.clear();
			properties.putAll(defaults);
			send("R01");
			break;
		case 'S':
			defaults.clear();
			defaults.putAll(properties);
			send("R01");
			break;
		case 'x':
			extended(body.substring(1));
			break;
		default:
			send("E" + body);
			break;
		}
	}

	private boolean matches(char command, String[] p, Tag tag)
	{
		switch (command)
		{
		case 'f':
			return tag.epc().startsWith(p[0]);
		case 'd':
			if (p.length == 1)
			{
				return tag.tid().startsWith(p[0]);
			}
			int offset = Integer.parseInt(p[1]) * 4, end = offset + Integer.parseInt(p[2]) * 4;
			StringBuilder bank = tag.banks[Integer.parseInt(p[0])];
			return end <= bank.length() && bank.substring(offset, end).equalsIgnoreCase(p[3]);
		case 'j':
			int from = Integer.parseInt(p[2]);
			for (int i = 0; i < p[1].length(); i++)
			{
				int mask = Character.digit(p[1].charAt(i), 16);
				if (from + i >= tag.epc().length()
						|| (Character.digit(tag.epc().charAt(from + i), 16) & mask) != (Character.digit(p[0].charAt(i), 16) & mask))
				{
					return false;
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void inventory(char command, String[] p) throws IOException
	{
		send("A" + command);
		for (Tag tag : new ArrayList<Tag>(tags))
		{
			if (matches(command, p, tag))
			{
				send("T" + tag.pcEpc());
				if (!"0".equals(extended.get("6")))
				{
					stored.add(tag.epc());
				}
				if (command == 'e')
				{
					break;
				}
			}
		}
		if (command == 'e')
		{
			send("A3");
		}
	}

	// The tag whose TID starts with tid, else the first tag in the field
	private Tag find(String tid)
	{
		for (Tag tag : tags)
		{
			if (tid == null || tag.tid().startsWith(tid))
			{
				return tag;
			}
		}
		return null;
	}

	private void memory(char command, String[] p) throws IOException
	{
		Tag tag = find(p.length > 3 ? p[3] : null);
		if (tag == null)
		{
			send("R00");
			return;
		}
		int bankNo = Integer.parseInt(p[0]);
		StringBuilder bank = tag.banks[bankNo];
		int offset = Integer.parseInt(p[1]) * 4;
		int end = offset + (command == 'r' ? Integer.parseInt(p[2]) * 4 : p[2].length());
		if (command == 'w' && tag.locked.contains(bankNo))
		{
			send("R04");
		}
		else if (end > bank.length())
		{
			send("R03");
		}
		else if (command == 'r')
		{
			send("R01" + bank.substring(offset, end));
		}
		else
		{
			bank.replace(offset, end, p[2].toUpperCase());
			send("R01");
		}
	}

	private void lock(String[] p) throws IOException
	{
		Tag tag = find(p.length > 2 ? p[2] : null);
		if (tag == null || !tag.access().equalsIgnoreCase(p[0]))
		{
			send("R00");
			return;
		}
		tag.locked.add(Integer.parseInt(p[1]));
		send("R01");
	}

	private void kill(String password) throws IOException
	{
		Tag tag = find(null);
		if (tag == null || Long.parseLong(tag.kill(), 16) == 0 || !tag.kill().equalsIgnoreCase(password))
		{
			send("R00");
			return;
		}
		tags.remove(tag);
		send("R01");
	}

	private void property(char command, String text) throws IOException
	{
		int space = text.indexOf(' ');
		String name = space < 0 ? text : text.substring(0, space);
		if (command == 's' && space > 0 && !"v".equals(name))
		{
			properties.put(name, text.substring(space + 1));
		}
		else if (command == 's' || !properties.containsKey(name))
		{
			send("E" + command + text);
			return;
		}
		send("P" + name + " " + properties.get(name));
	}

	private void extended(String text) throws IOException
	{
		String code = text.isEmpty() ? "" : text.substring(0, 1);
		if ("0".equals(code))
		{
			for (Map.Entry<String, String> entry : extended.entrySet())
			{
				send("X" + entry.getKey() + " " + entry.getValue());
			}
		}
		else if ("a".equals(code))
		{
			send("Xa " + String.join(",", stored));
		}
		else if ("b".equals(code))
		{
			send("Xb " + stored.size());
			stored.clear();
		}
		else if (extended.containsKey(code))
		{
			if (text.length() > 2)
			{
				extended.put(code, text.substring(2));
			}
			send("X" + code + " " + extended.get(code));
		}
		else
		{
			send("Ex" + text);
		}
	}
}
