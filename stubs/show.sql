-- The sample show's database, as the event data stand-in builds it. Its schema holds every table
-- and column that the app reads, keyed by rowid as the app joins them. Dates are Unix seconds,
-- set around the day the database is built, in the show's time zone (UTC-7, no daylight saving):
-- the show runs from yesterday to tomorrow.
CREATE TABLE shows (rowid INTEGER PRIMARY KEY, currentRevision INTEGER, startDate REAL, endDate REAL, localTimezone TEXT);
CREATE TABLE conferenceAlerts (rowid INTEGER PRIMARY KEY, serverId TEXT, date REAL, status TEXT, description TEXT, android INTEGER);
CREATE TABLE sessions (rowid INTEGER PRIMARY KEY, title TEXT, description TEXT, locationDescription TEXT, exhibitorId TEXT);
CREATE TABLE schedules (rowid INTEGER PRIMARY KEY, serverId TEXT, sessionId INTEGER, date REAL, duration REAL, locationDescription TEXT, allowAddToSchedule INTEGER, locationBoothId TEXT);
CREATE TABLE tracks (rowid INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE trackSessions (rowid INTEGER PRIMARY KEY, trackId INTEGER, sessionId INTEGER);
CREATE TABLE speakers (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, title TEXT, company TEXT, bio TEXT, picture TEXT, sort_text TEXT);
CREATE TABLE scheduleSpeakers (rowid INTEGER PRIMARY KEY, scheduleId INTEGER, speakerId INTEGER, role TEXT);
CREATE TABLE sessionHandouts (rowid INTEGER PRIMARY KEY, sessionId INTEGER, permalink TEXT, name TEXT);
CREATE TABLE exhibitors (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT, website TEXT, phone TEXT, email TEXT, logoURL TEXT, contactName TEXT, contactTitle TEXT, alpha TEXT, rowColor INTEGER, sort_text TEXT);
CREATE TABLE exhibitorHandouts (rowid INTEGER PRIMARY KEY, serverId TEXT, exhibitorId INTEGER, permalink TEXT, name TEXT);
CREATE TABLE exhibitorVideos (rowid INTEGER PRIMARY KEY, exhibitorId INTEGER, permalink TEXT, name TEXT, duration INTEGER, thumbnail TEXT, format TEXT);
CREATE TABLE places (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, type TEXT, backgroundImage TEXT, backgroundImageScale REAL, offsetX REAL, offsetY REAL, width REAL, height REAL, sortText TEXT);
CREATE TABLE booths (rowid INTEGER PRIMARY KEY, serverId TEXT, placeId INTEGER, number TEXT, backgroundColor INTEGER, type TEXT, exhibitorId TEXT);
CREATE TABLE boothExhibitors (rowid INTEGER PRIMARY KEY, boothId INTEGER, exhibitorId INTEGER);
CREATE TABLE boothCoordinates (rowid INTEGER PRIMARY KEY, boothId INTEGER, x REAL, y REAL);
CREATE TABLE localPlaces (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT, website TEXT, address TEXT, latitude REAL, longitude REAL);
CREATE TABLE documents (rowid INTEGER PRIMARY KEY, name TEXT, type TEXT, url TEXT);

INSERT INTO shows VALUES (1, 3, strftime('%s','now','-7 hours','start of day','+7 hours','-1 day','+12 hours'), strftime('%s','now','-7 hours','start of day','+7 hours','+1 day','+12 hours'), 'America/Phoenix');

INSERT INTO conferenceAlerts VALUES
 (1, 'A1', strftime('%s','now','-1 day'), 'Welcome to MBL 2011', 'Registration opens at 8 am in the main lobby.', 1),
 (2, 'A2', strftime('%s','now','-2 hours'), 'Keynote moved', 'The closing panel moves to Hall A.'||char(13,10)||'See you there.', 1),
 (3, 'A3', strftime('%s','now','-3 hours'), 'Staff only', 'Not for phones.', 0),
 (4, 'A4', strftime('%s','now','+1 day'), 'Tomorrow', 'Not sent yet.', 1);

INSERT INTO sessions VALUES
 (1, 'Opening Keynote', '<p>The year ahead in mobile.</p>', 'Hall A', NULL),
 (2, 'Mobile Workshop', '<p>Hands-on with the new tools.</p>', 'Room 101', NULL),
 (3, 'Closing Panel', '<p>Questions from the floor.</p>', 'Hall A', NULL),
 (4, 'Acme Product Demo', '<p>Robots at the booth.</p>', NULL, 'EX1');

INSERT INTO schedules VALUES
 (11, 'S1', 1, strftime('%s','now','-7 hours','start of day','+7 hours','-1 day','+14 hours'), 60, 'Hall A', 1, NULL),
 (12, 'S2', 2, strftime('%s','now','-7 hours','start of day','+7 hours','-1 day','+16 hours'), 90, NULL, 1, NULL),
 (13, 'S3', 3, strftime('%s','now','-7 hours','start of day','+7 hours','+1 day','+15 hours'), 60, 'Hall A', 0, NULL),
 (14, 'S4', 4, strftime('%s','now','-7 hours','start of day','+7 hours','+1 day','+17 hours'), 30, NULL, 1, 'B1');

INSERT INTO tracks VALUES (1, 'Keynotes'), (2, 'Workshops');
INSERT INTO trackSessions VALUES (1, 1, 1), (2, 2, 2), (3, 1, 3);

INSERT INTO speakers VALUES
 (1, 'SP1', 'Ada Lovelace', 'Chief Engineer', 'Analytical Engines', 'Ada writes programs for engines.', 'https://static.cdn.example/mbl2011/speakers/ada.png', NULL),
 (2, 'SP2', 'Grace Hopper', 'Rear Admiral', NULL, 'Grace built the first compiler.', NULL, NULL);
INSERT INTO scheduleSpeakers VALUES (1, 11, 1, 'Moderator'), (2, 11, 2, NULL), (3, 13, 2, 'Panelist');
INSERT INTO sessionHandouts VALUES (1, 1, 'http://static.cdn.example/mbl2011/handouts/keynote.pdf', 'Keynote Slides');

INSERT INTO exhibitors VALUES
 (1, 'EX1', 'Acme Robotics', '<b>Robots</b> for every show floor.', 'http://acme.example', '555-0100', 'sales@acme.example', 'https://static.cdn.example/mbl2011/logos/acme.png', 'Wile Coyote', 'Sales Lead', 'A', -1, NULL),
 (2, 'EX2', 'Blue Widgets', 'Widgets in every shade of blue.', NULL, NULL, NULL, NULL, NULL, NULL, 'B', 13421823, NULL),
 (3, 'EX3', 'Zeta Systems', 'Systems from A to Z.', 'http://zeta.example', NULL, NULL, NULL, NULL, NULL, 'Z', -1, 'AAA');
INSERT INTO exhibitorHandouts VALUES (1, 'H1', 1, 'http://static.cdn.example/mbl2011/handouts/acme.pdf', 'Acme Brochure');
INSERT INTO exhibitorVideos VALUES
 (1, 1, 'rtsp://video.example/acme-high.mp4', 'Acme Robots in Action', 95, 'https://static.cdn.example/mbl2011/logos/acme.png', 'rtsp-high'),
 (2, 1, 'rtsp://video.example/acme-low.mp4', 'Acme Robots in Action', 95, NULL, 'rtsp-low');

INSERT INTO places VALUES
 (1, 'P1', 'Exhibit Hall', 'interactive', 'https://static.cdn.example/mbl2011/maps/hall.png', 1, 0, 0, 400, 300, NULL),
 (2, 'P2', 'Venue Map', 'static', 'https://static.cdn.example/mbl2011/maps/venue.png', 1, 0, 0, 400, 300, NULL);
INSERT INTO booths VALUES
 (1, 'B1', 1, '101', 13421772, 'booth', NULL),
 (2, 'B2', 1, '102', -1, NULL, NULL),
 (3, 'B3', 1, '103', -2, 'booth', NULL),
 (4, 'B4', 1, '104', 10079436, 'booth', 'EX3'),
 (5, 'B5', 1, 'Stage', -1, 'stage', NULL);
INSERT INTO boothExhibitors VALUES (1, 1, 1), (2, 2, 2), (3, 4, 2), (4, 4, 3);
INSERT INTO boothCoordinates (boothId, x, y) VALUES
 (1, 20, 20), (1, 120, 20), (1, 120, 100), (1, 20, 100),
 (2, 140, 20), (2, 240, 20), (2, 240, 100), (2, 140, 100),
 (3, 260, 20), (3, 360, 20), (3, 360, 100), (3, 260, 100),
 (4, 20, 140), (4, 120, 140), (4, 120, 220), (4, 20, 220),
 (5, 140, 140), (5, 360, 140), (5, 360, 220), (5, 140, 220);

INSERT INTO localPlaces VALUES
 (1, 'LP1', 'Harbor Cafe', 'Coffee and sandwiches by the water.', 'harborcafe.example', '1 Harbor St Springfield', 42.1, -72.5),
 (2, 'LP2', 'City Hotel', 'Rooms five minutes from the hall.', 'cityhotel.example', '20 Main St Springfield', 42.2, -72.6);

INSERT INTO documents VALUES
 (1, 'Exhibitor Guide', 'document', 'http://static.cdn.example/mbl2011/docs/guide.pdf'),
 (2, 'Show Daily: Day 1', 'daily', 'http://static.cdn.example/mbl2011/docs/daily1.pdf');
