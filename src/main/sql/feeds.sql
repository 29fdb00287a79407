-- The bundled feed database (R.raw.feeds), empty until the app refreshes it from the feed API.
CREATE TABLE feeds (
    id TEXT PRIMARY KEY,
    name TEXT,
    status TEXT,
    listenerCount INTEGER,
    genre TEXT,
    bitrate TEXT,
    host TEXT,
    mountPoint TEXT,
    lastmodified INTEGER
);

CREATE TABLE locations (
    id TEXT PRIMARY KEY,
    name TEXT,
    details TEXT,
    stateId TEXT,
    stateCode TEXT,
    stateName TEXT,
    countryId TEXT,
    countryCode TEXT,
    countryName TEXT,
    latitude REAL,
    longitude REAL,
    lastmodified INTEGER
);

CREATE TABLE feedlocations (
    feedId TEXT,
    locationId TEXT,
    lastmodified INTEGER,
    PRIMARY KEY (feedId, locationId)
);
