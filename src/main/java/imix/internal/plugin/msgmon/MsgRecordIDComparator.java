package imix.internal.plugin.msgmon;

import java.util.Comparator;

class MsgRecordIDComparator implements Comparator{

	public int compare(Object arg0, Object arg1) {
		MsgRecord msgRecord1 = (MsgRecord)arg0;
		MsgRecord msgRecord2 = (MsgRecord)arg1;
		// Ascending by id, which is creation order.
		return msgRecord1.getId() - msgRecord2.getId();
	}
	
}
