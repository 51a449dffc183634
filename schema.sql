-- Tables of the trunk monitor. Ids and *LastModificationTime (epoch milliseconds) are BIGINT;
-- a row whose id is negated marks the removal of the row with the positive id.
CREATE TABLE vbPOPInfo (
	popID BIGINT PRIMARY KEY,
	popName VARCHAR(64) NOT NULL
);

CREATE TABLE vbAdditionalSignalingIP (
	asipID BIGINT PRIMARY KEY,
	asipIP VARCHAR(64) NOT NULL,
	asipPort INT NOT NULL,
	asipPopID BIGINT NOT NULL,
	asipStatus INT NOT NULL DEFAULT 1,
	asipPublicIP VARCHAR(64),
	asipLiveStatus INT NOT NULL DEFAULT 0,
	asipLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbMediaInfo (
	miID BIGINT PRIMARY KEY,
	miRequestListenIP VARCHAR(64),
	miRequestListenPort INT,
	miPopID BIGINT
);

CREATE TABLE vbGateway (
	gwID BIGINT PRIMARY KEY,
	gwIP VARCHAR(64) NOT NULL,
	gwPort INT NOT NULL DEFAULT 5060,
	gwClientBlocked INT NOT NULL DEFAULT 0,
	gwLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbTrunkInfo (
	trunkID BIGINT PRIMARY KEY,
	trunkName VARCHAR(64),
	trunkGwID BIGINT NOT NULL,
	trunkSignalingID BIGINT NOT NULL,
	trunkMediaIP VARCHAR(64),
	trunkLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbTrunkMonitoring (
	tmTrunkID BIGINT PRIMARY KEY,
	tmMonitoringType INT NOT NULL DEFAULT 1,
	tmMessageType INT NOT NULL DEFAULT 1,
	tmMonitoringInterval INT NOT NULL DEFAULT 30,
	tmFailureCount INT NOT NULL DEFAULT 3,
	tmMonitoringStatus INT NOT NULL DEFAULT 0,
	tmLastResponseReceivedTime BIGINT NOT NULL DEFAULT 0,
	tmLastModificationTime BIGINT NOT NULL DEFAULT 0
);
