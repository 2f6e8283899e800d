-- Tables of the ALPHA GprsServer. A device's own table `<id>` is made by the server on its AA0x line.
CREATE TABLE IF NOT EXISTS `list_last` (
  `id_boitier` varchar(50) NOT NULL PRIMARY KEY,
  `last_trame` varchar(255) DEFAULT NULL
);
CREATE TABLE IF NOT EXISTS `out` (
  `id` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `id_boitier` varchar(50) NOT NULL,
  `out` varchar(255) DEFAULT NULL
);
CREATE TABLE IF NOT EXISTS `outbuffred` (
  `id` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `id_boitier` varchar(50) NOT NULL,
  `out` varchar(1000) DEFAULT NULL
);
CREATE TABLE IF NOT EXISTS `alert` (
  `id_boitier` varchar(50) NOT NULL,
  `alert` varchar(255) DEFAULT NULL
);
CREATE TABLE IF NOT EXISTS `gon` (
  `id_boitier` varchar(50) NOT NULL,
  `version` varchar(50) DEFAULT NULL,
  `icc` varchar(50) DEFAULT NULL
);
CREATE TABLE IF NOT EXISTS `puces` (
  `id_boitier` varchar(50) NOT NULL PRIMARY KEY,
  `num_puce` varchar(50) DEFAULT NULL,
  `imei` varchar(50) DEFAULT NULL,
  `version` varchar(50) DEFAULT NULL
);
