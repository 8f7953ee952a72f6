package sample;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_CalculatorFeature;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FidField;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_OptGreeksFeature;
import com.telsaren.rt.RT_Request;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * SwingQuote Swing Sample Application
 * 
 * This application will:
 * 
 * 	Connect to the Enterprise or Workstation DataFeed
 * 	Request a Feed service
 * 	Display the streaming snapshot response in a table format
 * 	Cancel the streaming subscription
 */
public class SwingQuote implements MessageHandler, ControlHandler, NotifyHandler
{
	private final Color ERROR_TEXT_COLOR = new Color(180, 0, 0);

	//Swing GUI elements
	private javax.swing.JFrame frame;
	
	private javax.swing.JTabbedPane uriTabPane;
	private javax.swing.JComboBox enterpriseUriCombo, workstationUriCombo;
	private javax.swing.JComboBox serviceCombo;
	private javax.swing.JComboBox keyCombo;
	
	private javax.swing.JButton connectButton;
	private javax.swing.JButton disconnectButton;
	private javax.swing.JCheckBox otpCheck;
	private javax.swing.JCheckBox otpIndivCheck;
	private javax.swing.JCheckBox greeksCheck;
	private javax.swing.JButton requestButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JLabel statusLabel;
	private javax.swing.JLabel updatesLabel;

	private javax.swing.ImageIcon blankIcon;
	private javax.swing.ImageIcon greenIcon;
	private javax.swing.ImageIcon greyIcon;

	private SwingQuoteTable msgTable;
	private RT_Consumer consumer;
	private RT_FieldMap map; //Field map used to apply field names
	private RT_Consumer.Subscription requestedSub = null;	//Current requested subscription

	private final Logger logger = Logger.getLogger("SwingQuote");
	// Held here: a logger that nothing references may be collected, and its handlers with it.
	private final Logger rtLogger = Logger.getLogger("com.telsaren.rt");
	private final Preferences prefs = Preferences.userNodeForPackage(getClass());
	
	private int numUpdates = 0;

	// SwingQuote implements the MessageHandler, ControlHandler and NotifyHandler interfaces
	//for receiving messages, control messages and asynchronous notifications, respectively.
	
	/**
	 * onNotify() is called from a DataFeed network thread, when new events are
	 * raised. The method uses invokeLater to dispatch the events on the GUI thread.
	 */
	public void onNotify()
	{
		// The network thread must not touch Swing, so it only schedules dispatchRunnable. The
		// dispatch() call then runs onMessage and onControl on the GUI thread, which is why those
		// handlers update components directly.
		SwingUtilities.invokeLater(dispatchRunnable);
	}

	/**
	 * One shared instance serves every notification. It reads the consumer field when it runs, so
	 * it always dispatches on the consumer that is current at that moment.
	 */
	private final Runnable dispatchRunnable = new Runnable() {
		public void run() {
			// Dispatch the events on the GUI thread. This method
			// executes any outstanding MessageHandler and ControlHandler
			// callbacks.
			consumer.dispatch();
		}
	};
	
	/**
	 * onMessage() is the MessageHandler callback that is implemented and passed
	 * along in the subscription request for receiving incoming messages.
	 * 
	 * This method is always called on the GUI thread.
	 */
	public void onMessage(final RT_Consumer.Subscription sub, final RT_Message msg)
	{
		// A message for any subscription other than the one last requested is cancelled and not
		// shown. The requested subscription stays tracked, with its Cancel button and counter.
		if (!sub.equals(requestedSub))
		{
			logger.severe("Subscription Mismatch! Received sub: " + sub +
					", Requested sub: " + requestedSub);
			sub.cancel();
			return;
		}

		//Display message based on type of message received
		if (msg.isError())
		{
			// Only an error clears the table. Closed and stale messages keep the last values on
			// screen and change just the status text.
			msgTable.setRowCount(0);
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Closed: " + msg.getError() +
					" " + msg.getErrorDescription());
		}
		else if (msg.isClosed())
		{
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Closed by Server: " + msg.getStaleReason());
		}
		else if (msg.isStale())
		{
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
		}
		else
		{
			updatesLabel.setForeground(Color.BLACK);
			// numUpdates is incremented after this text is set, so it shows the count before this
			// message. The snapshot that opens a stream shows 0.
			updatesLabel.setText("Stream OK, NumUpdates: " + numUpdates);
		}

		// A response rebuilds the table from scratch, one row per field in iteration order. Later
		// updates only touch rows created here, so an update field that is not in the snapshot is
		// never shown.
		if (msg.isResponse()) //Snapshot response
		{
			statusLabel.setText("Key: " + msg.getKey() + "  NumFids: " + msg.count() +
					"  PermID: " + msg.getPermissions());

			//Set the table size
			msgTable.setRowCount(msg.count());

			//Add the fields to the table as rows
			int row = 0;
            for (Iterator iterator = msg.iterator(); iterator.hasNext();) {
                RT_FidField field = (RT_FidField) iterator.next();
                //Look up the field name if a map is provided
                String name;
                // map is null when the field map failed to load (loadFieldMap returns null); rows
                // then get the placeholder name.
                if (map != null)
                    name = map.getFieldInfo(field.getFid()).getName();
                else
                    name = "{NOMAP}";

                //Add the field to the table
                msgTable.setRow(row, field.getFid(), blankIcon, name, field.getValue());
                row++;
            }
		}
		else //Streaming Update
		{
			//Update fields that exist in update, and gray out those that don't
			for (int row=0; row < msgTable.getRowCount(); row++)
			{
				// Column 0 holds the FidCell and its icon, and column 2 holds the value. Green
				// marks a field present in this update; grey marks one that was green before but
				// is missing now.
				SwingQuoteTable.FidCell fidCell = msgTable.getFidCellAt(row, 0);

				if (msg.exists(fidCell.fid))
				{
					fidCell.icon = greenIcon;
					msgTable.setValueAt(fidCell, row, 0);
					msgTable.setValueAt(msg.getField(fidCell.fid), row, 2);
				}
				else if (fidCell.icon == greenIcon)
				{
					// Only green rows turn grey, so fields never updated since the snapshot keep
					// the blank icon.
					fidCell.icon = greyIcon;
					msgTable.setValueAt(fidCell, row, 0);
				}
			}
		}

		// A closed stream is cancelled and forgotten, so the next request starts with nothing to
		// cancel. Stale and error messages that are not closed keep the subscription and still
		// count as updates.
		if (msg.isClosed())
		{
			sub.cancel();
			cancelButton.setEnabled(false);
			requestedSub = null;
			numUpdates = 0;
		}
		else
		{
			numUpdates++;
		}
	}

	/**
	 * onControl() is the ControlHandler callback that is implemented and set
	 * on the consumer for receiving incoming control messages.
	 * 
	 * This method is always called on the GUI thread.
	 */
	public void onControl(boolean multiple, RT_Message msg)
	{
		// The consumer stays alive after DISCONNECTED. The service list is emptied and Request is
		// disabled until CONNECTED fills the list again. SERVICE_ENABLE and SERVICE_DISCONNECT add
		// or remove the service names carried as field values.
		if (msg.getKey().equals("CONNECTED"))
		{
			for (String s : consumer.getServices()) {
                serviceCombo.addItem(s);
            }
            requestButton.setEnabled(true);
            statusLabel.setText("Connected to: " + ((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem());
		}
		else if (msg.getKey().equals("DISCONNECTED"))
		{
			serviceCombo.removeAllItems();
			requestButton.setEnabled(false);
			statusLabel.setText("Lost connection... Retrying");
		}
		else if (msg.getKey().equals("SERVICE_ENABLE"))
		{
			for (Iterator iterator = msg.iterator(); iterator.hasNext();) {
                RT_FidField field = (RT_FidField) iterator.next();
                serviceCombo.addItem(field.getValue());
            }
        }
		else if (msg.getKey().equals("SERVICE_DISCONNECT"))
		{
			for (Iterator iterator = msg.iterator(); iterator.hasNext();) {
                RT_FidField field = (RT_FidField) iterator.next();
                serviceCombo.removeItem(field.getValue());
            }
        }
	}
	
	/**
	 * Connects to the host set in the selected URI combo, optionally
	 * authenticating with a one-time password (if the otp checkbox is selected)
	 */
	private void connect()
	{
		// Each tab's component is the URI combo itself, so the selected component gives both the
		// mode and the host text. An empty editable combo yields null, which becomes "".
		String host = (String)((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem();
		if (host == null)
			host = "";
		
		try
		{
			// The mode is decided by which combo object is selected, not by the tab index.
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo)
			{
				//create the Enterprise Consumer
				
				if (otpCheck.isSelected()){
					// Select one-time password key/counter file
					JOptionPane.showMessageDialog(frame,
							"Please select a file named <keyId>.data and containing" + 
							" <your_key> on the first line and <your_counter> in decimal " +
							"format on the second.",
							"Select Key/Counter File",
							JOptionPane.INFORMATION_MESSAGE);
					
					javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
					fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Data Files (*.data)", "data"));
					fc.setCurrentDirectory(new java.io.File(System.getProperty("user.dir")));
					int response = fc.showOpenDialog(frame);
					// Dismissing the file chooser aborts the connect with no change to the GUI
					// state.
					if (response != javax.swing.JFileChooser.APPROVE_OPTION)
						return;
					
					String keyPath = fc.getSelectedFile().getAbsolutePath();
							
					// Check for file extension and build keyDir path
					String keyDir = "";
					String keyId = "";
					// The path is split at the platform's last separator. For example, /keys/abc.data
					// gives keyDir "/keys" and keyId "abc.data". Without a separator keyDir stays ""
					// and keyId is the whole path.
					int lastSlash = keyPath.lastIndexOf(java.io.File.separator);
					if (lastSlash != -1){
						keyDir = keyPath.substring(0,lastSlash);
						keyId = keyPath.substring(lastSlash + 1);
					}
					else{
						keyId = keyPath;
					}
					
					// Only the last extension is removed: "abc.x.data" becomes "abc.x".
					int fileExt = keyId.lastIndexOf(".");
					if (fileExt != -1){
						keyId = keyId.substring(0, fileExt);
					}
					
					// Parse the entered host connection string for the serialNumber
					// and dataCenter
					String serialNumber = "";
					String dataCenter = "";
					// The host is split at the first '@'. For example, "u-1234@dc" gives
					// serialNumber "u-1234" and dataCenter "dc". Without an '@' both stay empty,
					// and the check below rejects the input.
					int atSign = host.indexOf("@");
					if (atSign != -1){
						serialNumber = host.substring(0,atSign);
						dataCenter = host.substring(atSign+1);
					}
					
					// Anything after a colon in the part before '@' is dropped: "u-1234:x@dc"
					// still gives "u-1234".
					int colon = serialNumber.indexOf(":");
					if (colon != -1){
						serialNumber = serialNumber.substring(0, colon);
					}
					
					// Check for valid dataCenter, serialNumber, and keyId
					if (dataCenter.isEmpty() || serialNumber.isEmpty()){
						JOptionPane.showMessageDialog(frame, 
							"Host or user cannot be discerned. Ensure " +
							"connection uri is in the form <user>-<serial>@<host>",
							"Error",
							JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (keyId.isEmpty()){
						JOptionPane.showMessageDialog(frame,
							"Error determining keyId from file. Ensure key/" +
							"counter file is named <keyId>.data",
							"Error",
							JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Build the consumer and authorize using one-time password
					boolean allowOtpOver64Mb = !otpIndivCheck.isSelected();
					consumer = new RT_Consumer(dataCenter, serialNumber, keyId, null, null, keyDir, false, allowOtpOver64Mb);
				}
				else
					consumer = new RT_Consumer(host);
				
				// The proxy applies only to Enterprise connections, and only when a URL is
				// entered. A blank username selects the URL-only form. The password is passed
				// exactly as typed, even when empty.
				String proxyUrl = (String) proxyUrlCombo.getSelectedItem();
				if (proxyUrl != null && (!proxyUrl.isEmpty())) {
				    String proxyUsername = (String) proxyUsernameCombo.getSelectedItem();
				    String proxyPassword = proxyPasswordTxt.getText();
				    
				    if (proxyUsername != null && (!proxyUsername.isEmpty())) {
				        consumer.setHttpProxy(proxyUrl, proxyUsername, proxyPassword);
				    }
				    else {
				        consumer.setHttpProxy(proxyUrl);
				    }
				}
			}
			else
			{
				//create a Workstation Consumer
				
				String hostStr = "";
				String portStr = "";
				// The host is split at the first colon. For example, "localhost:1234" gives
				// "localhost" and "1234", and "a:b:c" gives "a" and "b:c". Without a colon the
				// port is "".
				int colonIndex = host.indexOf(':');

				if (colonIndex == -1)
					hostStr = host;
				else
				{
					//the parts of the string before and after the colon
					hostStr = host.substring(0, colonIndex);
					portStr = host.substring(colonIndex + 1);
				}
				
				consumer = RT_Consumer.newWorkstationInstance(hostStr, portStr);
			}
			
			// Features and handlers are all set on the new consumer before connect(), so control
			// messages raised while connecting already have a receiver.
			if (greeksCheck.isSelected())
            {
                //enable OptionCalculator (OptGreeks) feature
                RT_OptGreeksFeature optGreeksFeature = new RT_OptGreeksFeature();
                consumer.enable(optGreeksFeature);
            }
			
			//Enable Calculator feature
			RT_CalculatorFeature calculatorFeature = new RT_CalculatorFeature(map);
			calculatorFeature.addNetChangeCalculator();
			calculatorFeature.addPctChangeCalculator();
			calculatorFeature.addMidNetChangeCalculator();
			calculatorFeature.addMidPctChangeCalculator();
			consumer.enable(calculatorFeature);
			
			//set this as the default notify and control handlers
			consumer.setNotifyHandler(this);
			consumer.setControlHandler(this);
			
			//connect
			logger.info("Connecting to " + host);
			consumer.connect();
		}
		catch (javax.security.auth.login.LoginException e)
		{
			JOptionPane.showMessageDialog(frame,
					"Incorrect username or password.",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (IOException e)
		{
			// An unresolved host means different things in each mode, so the message depends on
			// the selected tab.
			if (e instanceof java.net.UnknownHostException)
			{
				String errorMsg;
				if (uriTabPane.getSelectedComponent() == enterpriseUriCombo)
					errorMsg = "Error resolving host from the connection string.";
				else
					errorMsg = "No running workstation detected.";
				
				JOptionPane.showMessageDialog(frame,
						errorMsg,
						"Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			logger.severe("Error connecting to DataFeed server: " + e.getMessage());
			JOptionPane.showMessageDialog(frame,
					"Error connecting:\n" + e.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The host is remembered in the combo only after a successful connect() call.
		addItemToCombo((JComboBox)uriTabPane.getSelectedComponent(), host);
		uriTabPane.getSelectedComponent().setEnabled(false);		//disable settings
		//disable all but the already selected URI tab
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, false);

		//add the supported services
		for (final String s : consumer.getServices()) {
            serviceCombo.addItem(s);
        }
        // This restores the service chosen in the last request. The combo is not editable, so a
        // saved name missing from the list leaves the selection unchanged.
        serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
		
		connectButton.setEnabled(false);							//disable connect button
		disconnectButton.setEnabled(true);							//enable disconnect button
		requestButton.setEnabled(true);								//enable request button
		keyCombo.setEnabled(true);
		greeksCheck.setEnabled(false);                              //disable enableGreeks checkbox
		otpCheck.setEnabled(false);									//disable otp checkbox
		setProxyItems(false);
		frame.getRootPane().setDefaultButton(requestButton);		//make request the default button
		statusLabel.setText("Connected to: " + host);
	}
	
	/**
	 * Disconnects the current consumer connection
	 */
	private void disconnect()
	{
		// The consumer reference is kept after disconnecting; windowClosed disconnects whatever
		// consumer is current.
		consumer.disconnect();							//disconnect consumer
		resetGUIState();									//reset GUI state
		requestedSub = null;
		numUpdates = 0;
	}
	
	/**
	 * Issues a streaming request with the provided service and key
	 */
	private void request()
	{
		// Cancelling first means only one subscription is ever tracked, and onMessage cancels any
		// other one it sees.
		cancel(); //Cancel any previous subscription
		
		String service = (String) serviceCombo.getSelectedItem();
		String key = (String) keyCombo.getSelectedItem();
		
		// An empty service list selects nothing; the server then answers the request with an error.
		if (service == null)
			service = "";
		if (key == null)
			key = "";
		
		msgTable.setRowCount(0);
		addItemToCombo(keyCombo, key);
		// Saved here and read back in connect() to preselect the service.
		prefs.put("SERVICE", service);
		
		RT_Request request;
        // FDS_PERM requests also carry the local addresses from getUserIPAddresses().
        if (service.equals("FDS_PERM"))
            request = new RT_Request(service, key, false, "" , getUserIPAddresses());
        else
            request = new RT_Request(service, key);
        
		// onMessage compares every incoming subscription with this value; both run on the GUI
		// thread.
		requestedSub = consumer.request(request, this);
		cancelButton.setEnabled(true);
		statusLabel.setText("Request sent for " + service + "::" + key);
	}
	
	/**
	 * Returns the addresses of all local network interfaces, comma separated
	 */
	private String getUserIPAddresses(){
		String ipAddresses = "";
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()){
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()){
					InetAddress address = addresses.nextElement();
					if (ipAddresses.isEmpty())
						ipAddresses = address.getHostAddress();
					else
						ipAddresses += ", " + address.getHostAddress();
				}
			}
		} 
		catch (SocketException e) {
			e.printStackTrace();
			return "";
		}
		
		return ipAddresses;
	}
	
	/**
	 * Cancels current streaming subscription
	 */
	private void cancel()
	{
		// Does nothing without a tracked subscription, so request() can call it unconditionally.
		if (requestedSub != null)
		{
			requestedSub.cancel();
			requestedSub = null;
			cancelButton.setEnabled(false);
			numUpdates = 0;
			statusLabel.setText("Cancelled subscription");
			updatesLabel.setForeground(Color.BLACK);
			updatesLabel.setText("NumUpdates: 0");
		}
	}
	
	/**
	 * Resets the GUI controls to a pristine state after a disconnect
	 */
	private void resetGUIState()
	{
		//reset GUI controls
		serviceCombo.removeAllItems();

		// This mirrors connect(): it re-enables the selected URI combo and the opposite tab index.
		uriTabPane.getSelectedComponent().setEnabled(true);
		uriTabPane.setEnabled(true);
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, true);
		
		keyCombo.setEnabled(false);

		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);

		requestButton.setEnabled(false);
		cancelButton.setEnabled(false);
		
		greeksCheck.setEnabled(true);
		otpCheck.setEnabled(true);
		setProxyItems(true);

		statusLabel.setText("Disconnected");

		updatesLabel.setForeground(Color.BLACK);
		updatesLabel.setText("NumUpdates: 0");
	}
	
	/**
	 * Adds the GUI components to the main content pane
	 */
	private void addComponentsToPane()
	{
		java.awt.Container contentPane = frame.getContentPane();
		((javax.swing.JComponent)contentPane).setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 10, 10));

		GridBagLayout layout = new GridBagLayout();
		// Six rows and six columns; only columns 0, 1, 3 and 4 take extra width.
		layout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		layout.columnWeights = new double[] {1.0, 1.0, 0.0, 1.0, 1.0, 0.0};
		contentPane.setLayout(layout);

		//Create the URI combos
		enterpriseUriCombo = new javax.swing.JComboBox();
		enterpriseUriCombo.setPreferredSize(new java.awt.Dimension(225,25));
        enterpriseUriCombo.setMinimumSize(new java.awt.Dimension(225,25));
		enterpriseUriCombo.setEditable(true);
		// Up to three recent entries are read from ENT_URI_0 to ENT_URI_2; the other combos follow
		// the same scheme.
		getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);
		
		workstationUriCombo = new javax.swing.JComboBox();
		workstationUriCombo.setEditable(true);
		getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

		//Create the URI tab pane holding both URI combos
		GridBagConstraints uriConstraints = new GridBagConstraints();
		uriConstraints.fill = GridBagConstraints.HORIZONTAL;
		uriConstraints.anchor = GridBagConstraints.LINE_START;
		uriConstraints.gridx = 0;
		uriConstraints.gridy = 0;
		uriConstraints.gridwidth = 3;
		uriConstraints.weightx = 1.0;
		uriConstraints.insets = new Insets(0, 0, 5, 5);
		
		uriTabPane = new javax.swing.JTabbedPane();
		uriTabPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
		uriTabPane.addTab("Enterprise", enterpriseUriCombo);
		uriTabPane.addTab("Workstation", workstationUriCombo);
		uriTabPane.addChangeListener(
                new javax.swing.event.ChangeListener(){
						public void stateChanged(javax.swing.event.ChangeEvent e){
							// Switching to Enterprise re-enables OTP and proxy but not
							// otpIndivCheck, which turns on only when OTP is checked. Switching to
							// Workstation also clears both OTP boxes, so a hidden selection cannot
							// reach connect().
							if (uriTabPane.getSelectedComponent() == enterpriseUriCombo){
                                otpCheck.setEnabled(true);
                                greeksCheck.setEnabled(true);
                                setProxyItems(true);
                            }
							else{
								otpCheck.setEnabled(false);
								otpCheck.setSelected(false);
								otpIndivCheck.setEnabled(false);
								otpIndivCheck.setSelected(false);
								setProxyItems(false);
							}
						}
					});
		contentPane.add(uriTabPane, uriConstraints);

		//Create the service combo
		GridBagConstraints serviceConstraints = new GridBagConstraints();
		serviceConstraints.insets = new Insets(0, 0, 5, 5);
		serviceConstraints.fill = GridBagConstraints.HORIZONTAL;
		serviceConstraints.gridx = 0;
		serviceConstraints.gridy = 1;
		
		serviceCombo = new javax.swing.JComboBox();
		serviceCombo.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		contentPane.add(serviceCombo, serviceConstraints);
		
		//Create the key combo
		GridBagConstraints keyConstraints = new GridBagConstraints();
		keyConstraints.fill = GridBagConstraints.HORIZONTAL;
		keyConstraints.anchor = GridBagConstraints.LINE_START;
		keyConstraints.gridx = 1;
		keyConstraints.gridy = 1;
		keyConstraints.gridwidth = 2;
		keyConstraints.insets = new Insets(0, 5, 5, 5);
		
		keyCombo = new javax.swing.JComboBox();
		keyCombo.setEditable(true);
		keyCombo.setEnabled(false);
		getItemsFromPrefs(keyCombo, "KEY", 3);
		contentPane.add(keyCombo, keyConstraints);

		//Create the connect button
		GridBagConstraints connectConstraints = new GridBagConstraints();
		connectConstraints.anchor = GridBagConstraints.LINE_END;
		connectConstraints.gridx = 3;
		connectConstraints.gridy = 0;
		connectConstraints.weightx = 0.0;
		connectConstraints.insets = new Insets(15, 20, 5, 5);
		
		connectButton = new javax.swing.JButton();
		connectButton.setText("Connect");
		connectButton.addActionListener(
                new java.awt.event.ActionListener(){
						public void actionPerformed(java.awt.event.ActionEvent e){
							connect();
						}
					});
		frame.getRootPane().setDefaultButton(connectButton);		//make connect the default button
		contentPane.add(connectButton, connectConstraints);
		
		//Create the disconnect button
		GridBagConstraints disconnectConstraints = new GridBagConstraints();
		disconnectConstraints.anchor = GridBagConstraints.LINE_START;
		disconnectConstraints.gridx = 4;
		disconnectConstraints.gridy = 0;
		disconnectConstraints.weightx = 0.0;
		disconnectConstraints.insets = new Insets(15, 15, 5, 5);
		
		disconnectButton = new javax.swing.JButton();
		disconnectButton.setText("Disconnect");
		disconnectButton.addActionListener(
                new java.awt.event.ActionListener(){
						public void actionPerformed(java.awt.event.ActionEvent e){
							disconnect();
						}
					});
		contentPane.add(disconnectButton, disconnectConstraints);
		
		//Create the use one-time password checkbox
		GridBagConstraints otpConstraints = new GridBagConstraints();
		otpConstraints.anchor = GridBagConstraints.WEST;
		otpConstraints.gridx = 5;
		otpConstraints.gridy = 0;
		otpConstraints.weightx = 0.0;
		otpConstraints.insets = new Insets(15, 15, 5, 0);
		
		otpCheck = new javax.swing.JCheckBox("Authenticate with OTP", false);
		otpCheck.addActionListener(
                new java.awt.event.ActionListener(){
						public void actionPerformed(java.awt.event.ActionEvent e){
							// Keeps otpIndivCheck enabled only while OTP authentication is
							// checked.
							if (otpCheck.isEnabled())
								if (otpCheck.isSelected())
									otpIndivCheck.setEnabled(true);
								else
									otpIndivCheck.setEnabled(false);
						}
					});
		contentPane.add(otpCheck, otpConstraints);
		
		GridBagConstraints otpIndivConstraints = new GridBagConstraints();
		otpIndivConstraints.anchor = GridBagConstraints.WEST;
		otpIndivConstraints.gridx = 5;
		otpIndivConstraints.gridy = 1;
		otpIndivConstraints.weightx = 0.0;
		otpIndivConstraints.insets = new Insets(0, 15, 5, 0);
		
		otpIndivCheck = new javax.swing.JCheckBox("OTP Individual Account", false);
		otpIndivCheck.setEnabled(false);
		contentPane.add(otpIndivCheck, otpIndivConstraints);
		
		// Add proxy settings
		txtProxy = new javax.swing.JTextPane();
        txtProxy.setEditable(false);
        txtProxy.setText("Proxy:");
        GridBagConstraints proxyLabelConstraints = new GridBagConstraints();
        proxyLabelConstraints.anchor = GridBagConstraints.EAST;
        proxyLabelConstraints.insets = new Insets(0, 0, 5, 5);
        proxyLabelConstraints.fill = GridBagConstraints.VERTICAL;
        proxyLabelConstraints.gridx = 0;
        proxyLabelConstraints.gridy = 2;
        contentPane.add(txtProxy, proxyLabelConstraints);
        
        proxyUrlCombo = new javax.swing.JComboBox();
        proxyUrlCombo.setEditable(true);
        proxyUrlCombo.setToolTipText("proxy url");
        GridBagConstraints proxyUrlConstraints = new GridBagConstraints();
        proxyUrlConstraints.gridwidth = 2;
        proxyUrlConstraints.insets = new Insets(0, 0, 5, 5);
        proxyUrlConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyUrlConstraints.gridx = 1;
        proxyUrlConstraints.gridy = 2;
        contentPane.add(proxyUrlCombo, proxyUrlConstraints);
        
        proxyUsernameCombo = new javax.swing.JComboBox();
        proxyUsernameCombo.setEditable(true);
        proxyUsernameCombo.setToolTipText("proxy username");
        GridBagConstraints proxyUsernameConstraints = new GridBagConstraints();
        proxyUsernameConstraints.insets = new Insets(0, 0, 5, 5);
        proxyUsernameConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyUsernameConstraints.gridx = 3;
        proxyUsernameConstraints.gridy = 2;
        contentPane.add(proxyUsernameCombo, proxyUsernameConstraints);
        
        proxyPasswordTxt = new javax.swing.JTextField();
        proxyPasswordTxt.setToolTipText("proxy password");
        GridBagConstraints proxyPasswordConstraints = new GridBagConstraints();
        proxyPasswordConstraints.insets = new Insets(0, 0, 5, 5);
        proxyPasswordConstraints.fill = GridBagConstraints.HORIZONTAL;
        proxyPasswordConstraints.gridx = 4;
        proxyPasswordConstraints.gridy = 2;
        contentPane.add(proxyPasswordTxt, proxyPasswordConstraints);
        proxyPasswordTxt.setColumns(10);
		
		//Create the enableGreeks checkbox and enabled True
		GridBagConstraints greeksConstraints = new GridBagConstraints();
		greeksConstraints.anchor = GridBagConstraints.WEST;
		greeksConstraints.gridx = 5;
		greeksConstraints.gridy = 2;
		greeksConstraints.weightx = 0.0;
		greeksConstraints.insets = new Insets(0, 15, 5, 0);
		
		greeksCheck = new javax.swing.JCheckBox("Enable Greeks", true);
		contentPane.add(greeksCheck, greeksConstraints);
				
		//Create request button
		GridBagConstraints requestConstraints = new GridBagConstraints();
		requestConstraints.anchor = GridBagConstraints.LINE_END;
		requestConstraints.gridx = 3;
		requestConstraints.gridy = 1;
		requestConstraints.insets = new Insets(0, 20, 5, 5);
		
		requestButton = new javax.swing.JButton();
		requestButton.setText("Request");
		requestButton.addActionListener(
                new java.awt.event.ActionListener(){
						public void actionPerformed(java.awt.event.ActionEvent e){
							request();
						}
					});
		contentPane.add(requestButton, requestConstraints);
		
		//Create the cancel button
		GridBagConstraints cancelConstraints = new GridBagConstraints();
		cancelConstraints.anchor = GridBagConstraints.LINE_START;
		cancelConstraints.gridx = 4;
		cancelConstraints.gridy = 1;
		cancelConstraints.ipadx = 25;
		cancelConstraints.insets = new Insets(0, 15, 5, 5);
		
		cancelButton = new javax.swing.JButton();
		cancelButton.setText("Cancel");
        cancelButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        cancel();
                    }
                });
		contentPane.add(cancelButton, cancelConstraints);

		//add table
		msgTable = new SwingQuoteTable();
		javax.swing.JScrollPane jsp = new javax.swing.JScrollPane(msgTable);
		GridBagConstraints tableConstraints = new GridBagConstraints();
		tableConstraints.fill = GridBagConstraints.BOTH;
		tableConstraints.gridx = 0;
		tableConstraints.gridy = 3;
		tableConstraints.ipady = 180;
		tableConstraints.gridwidth = 6;
		tableConstraints.weightx = 0.1;
		tableConstraints.weighty = 0.1;
		tableConstraints.insets = new Insets(0, 0, 5, 0);
		contentPane.add(jsp, tableConstraints);
		
		//Create the status label
		GridBagConstraints statusConstraints = new GridBagConstraints();
		statusConstraints.insets = new Insets(0, 0, 5, 5);
		statusConstraints.fill = GridBagConstraints.HORIZONTAL;
		statusConstraints.gridx = 0;
		statusConstraints.gridy = 4;
		statusConstraints.gridwidth = 5;
		
		statusLabel = new javax.swing.JLabel();
		contentPane.add(statusLabel, statusConstraints);
		
		//Create the updates label
		GridBagConstraints updatesConstraints = new GridBagConstraints();
		updatesConstraints.insets = new Insets(0, 0, 0, 5);
		updatesConstraints.fill = GridBagConstraints.HORIZONTAL;
		updatesConstraints.gridx = 0;
		updatesConstraints.gridy = 5;
		updatesConstraints.gridwidth = 5;
		
		updatesLabel = new javax.swing.JLabel();
		contentPane.add(updatesLabel, updatesConstraints);
		
		// The saved tab must be selected before resetGUIState(), which enables the tab opposite
		// the selected one.
		uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));
		
		//If not connected we have to enable and disable some GUI controls
		resetGUIState();

		//Create the close button
		GridBagConstraints closeConstraints = new GridBagConstraints();
		closeConstraints.anchor = GridBagConstraints.LINE_END;
		closeConstraints.insets = new Insets(0, 0, 10, 0);
		closeConstraints.gridx = 5;
		closeConstraints.gridy = 5;
		
        closeButton = new javax.swing.JButton();
        closeButton.setText("Close");
        closeButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        frame.dispose();
                    }
                });
        contentPane.add(closeButton, closeConstraints);
	}

	/**
	 * Adds an item to the JComboBox and makes it the selected item
	 */
	private static void addItemToCombo(JComboBox combo, String item)
	{
		// This keeps a most-recent-first list without duplicates. For example, [a, b, c] plus b
		// becomes [b, a, c]. The list may grow past three during a session; only the first three
		// are saved.
		for (int i=0; i < combo.getItemCount(); i++)
		{
			if (combo.getItemAt(i).equals(item))
			{
				combo.removeItemAt(i);        //remove item from previous location
				break;
			}
		}
		
		combo.insertItemAt(item, 0);          //insert item at first location
		combo.setSelectedIndex(0);            //make first item selected
	}

	/**
	 * Adds up to count number of non-empty items stored in the prefs
	 * under key_index to the given combo
	 */
	private void getItemsFromPrefs(JComboBox combo, String key, int count)
	{
		for (int i=0; i < count; i++)
		{
			// Empty stored values are skipped, so unused slots add no blank entries.
			if (!prefs.get(key + "_" + i, "").isEmpty())
				combo.addItem(prefs.get(key + "_" + i, ""));
		}
	}
	
	/**
	 * Gets up to count number of items from the combo and stores them in prefs
	 * under key_index
	 */
	private void putItemsInPrefs(JComboBox combo, String key, int count)
	{
		// Writes slots 0 to min(count, item count) - 1; slots beyond that keep whatever they held
		// before.
		for (int i=0; i < count && i < combo.getItemCount(); i++)
		{
			prefs.put(key + "_" + i, (String) combo.getItemAt(i));
		}
	}
	
	/**
	 * Loads an icon from the given resource path. If the path does
	 * not exist, an empty ImageIcon will be returned.
	 */
	private ImageIcon loadIcon(String path)
	{
		java.net.URL imgURL = getClass().getResource(path);

        if (imgURL == null)
		{
			logger.warning("Error loading icon: " + path);
			// An empty icon still lets the table render rows, just without an image.
			return new ImageIcon();
		}
        
        return new ImageIcon(imgURL);
	}

	/**
	 * Loads the RT_FieldMap given the file path.
	 * 
	 * @return the RT_FieldMap or null if there was an error loading the map
	 */
	private RT_FieldMap loadFieldMap(String path)
	{
		try
		{
			return new RT_FieldMap(path);
		}
		catch (SAXException e)
		{
			logger.log(Level.WARNING, "Error parsing field map", e);
			JOptionPane.showMessageDialog(frame,
					"Error parsing field map file: " + path);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Error opening field map", e);
			JOptionPane.showMessageDialog(frame,
					"Error opening field map file: " + path);
		}
		
		// A null map is allowed everywhere it is used; rows then show "{NOMAP}".
		return null;
	}
	
	/**
	 * Creates the main JFrame and GUI components
	 */
	private void createAndShowGUI(String[] args)
	{
		//Load the table icons
		blankIcon = loadIcon("/resource/blank.gif");
		greenIcon = loadIcon("/resource/green.gif");
		greyIcon= loadIcon("/resource/grey.gif");
		
		javax.swing.UIManager.put("Label.font", new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		javax.swing.UIManager.put("ComboBox.font", new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));

		//Create and set up the window
		frame = new javax.swing.JFrame("SwingQuote");
		// Both the window's close box and the Close button dispose the frame, and either way
		// windowClosed disconnects and saves the recent lists and the tab.
		frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosed(java.awt.event.WindowEvent we)
			{
				if (consumer != null)
					consumer.disconnect();
				
				putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
				putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
				putItemsInPrefs(keyCombo, "KEY", 3);
				prefs.putInt("TAB", uriTabPane.getSelectedIndex());
			}
		});

		//Set up the content pane
		addComponentsToPane();

		//Display the window
		frame.pack();
		frame.setVisible(true);

		//Open log file
		try
		{
			// The log file is opened only after the window is shown, so earlier log records go to
			// the default handlers. The same file handler also receives the library's
			// "com.telsaren.rt" logger. Turning off parent handlers stops console output for both.
			FileHandler fileHandler = new FileHandler("SwingQuote.log");
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
			logger.setUseParentHandlers(false);
			rtLogger.addHandler(fileHandler);
			rtLogger.setUseParentHandlers(false);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Error opening log file", e);
		}
		
		//Load the field map
		if (args.length > 0)
		{
			//load custom field map
			map = loadFieldMap(args[0]);
		}
		else
		{
			//load default field map
			map = loadFieldMap("etc/rt_fields.xml");
		}
	}

	/**
	 * Application entry point
	 */
	public static void main(final String args[])
	{
		// The whole GUI is built on the event dispatch thread, the same thread that later runs the
		// DataFeed callbacks.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new SwingQuote().createAndShowGUI(args);
			}
		});
	}

    /**
     * The four proxy controls are always enabled or disabled together.
     */
    private void setProxyItems(boolean enabled){
        txtProxy.setEnabled(enabled);
        proxyUrlCombo.setEnabled(enabled);
        proxyUsernameCombo.setEnabled(enabled);
        proxyPasswordTxt.setEnabled(enabled);
    }
    
    // URI Configuration Items
    private javax.swing.JTextPane txtProxy;
    private javax.swing.JComboBox proxyUrlCombo;
    private javax.swing.JComboBox proxyUsernameCombo;
    private javax.swing.JTextField proxyPasswordTxt;
}
