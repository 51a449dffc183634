/*
 * Callbacks through which the repository reports retired and newly active signaling entries.
 */
package com.solnetro.trunkmonitor.sipgateway;

import java.util.ArrayList;

public interface AdditionalSignalingInterface {
	void onDeleteOrUpdateSignalingIP(ArrayList<SignalingInfoDTO> deleteList, boolean reloadAll);

	void onAddSignalingIP(ArrayList<SignalingInfoDTO> newlyAddedList, boolean reloadAll);
}
