-- Schema of the example application; dropped and refilled by db.sh each time
DROP TABLE IF EXISTS users;
DROP TABLE IF EXISTS items;
DROP TABLE IF EXISTS docs;

CREATE TABLE users (
	id INT PRIMARY KEY,
	user_type INT NOT NULL,
	login_nm VARCHAR(64) NOT NULL,
	password VARCHAR(64) NOT NULL,
	pin VARCHAR(16),
	ui_version INT
);

CREATE TABLE items (
	id INT AUTO_INCREMENT PRIMARY KEY,
	client_id INT NOT NULL,
	name VARCHAR(255) NOT NULL
);

CREATE TABLE docs (
	id VARCHAR(64) PRIMARY KEY,
	mime_type VARCHAR(128) NOT NULL
);

INSERT INTO users (id, user_type, login_nm, password, pin, ui_version) VALUES
	(1, 1, 'anna', 'secret', '1234', 3),
	(2, 1, 'bert', 'geheim', '4711', 2);

-- tenant 1 is the example's (tenant-no), tenant 2 another one
INSERT INTO items (id, client_id, name) VALUES
	(1, 1, 'Schraube'),
	(2, 1, 'Mutter'),
	(3, 1, 'Scheibe <M8> & Co'),
	(4, 2, 'Fremder Artikel');
