/*
 * Orders MsgRecord objects by ascending creation id.
 */
package imix.internal.plugin.msgmon;

import java.util.Comparator;

class MsgRecordIDComparator implements Comparator<MsgRecord>{

	public int compare(MsgRecord msgRecord1, MsgRecord msgRecord2) {
		return msgRecord1.getId() - msgRecord2.getId();
	}
	
}
