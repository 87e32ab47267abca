import com.zoho.phonebridge.dms.client.DMSClient;
import com.zoho.phonebridge.dms.utils.Abc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A caller of the library: connects with the key and zgid given, sends each line typed on standard
 * input and prints the result, then closes the connection at the end of input. Abc logs what comes
 * back. Usage: DMSExample key zgid [propertiesFile], by default conf/dms.properties.
 */
public class DMSExample {

	public static void main(String[] args) throws Exception {
		DMSClient client = DMSClient.getDmsClientInstance();
		if (args.length > 2) {
			client.initializeSocketConnection(args[0], args[1], args[2], new Abc());
		}
		else {
			client.initializeSocketConnection(args[0], args[1], new Abc());
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println(client.sendMessageToServer(line));
		}
		client.closeConnect();
		System.exit(0);
	}
}
