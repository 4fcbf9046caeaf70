// Stands in for the app's Parse back end: the configuration of the real parse-server (npm, version
// pinned in package.json) that start.sh runs on 127.0.0.1:1337, on PostgreSQL + PostGIS (also
// started by start.sh, on 127.0.0.1:55432, data in run/pgdata). parse-server loads this file with
// require(); server.js reads the keys from it too.
//
//   appId      elnorex         (the app's res/values setting)
//   clientKey  elnorex-client  (the app's res/values setting; every non-master request must carry it)
//   masterKey  elnorex-master  (server.js and tests only; accepted from 127.0.0.1 / ::1 only)
//   serverURL  http://127.0.0.1:1337/parse  (the app uses http://127.0.0.1:1337/parse/)
//
// The working folder of the process is run/, so uploaded files land in run/files/ and parse-server's
// own logs in run/logs/.
module.exports = {
  appId: 'elnorex',
  clientKey: 'elnorex-client',
  masterKey: 'elnorex-master',
  databaseURI: 'postgres://postgres@127.0.0.1:55432/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  // the app's SDK creates its classes (Route, Group, Subscription, ...) by saving them
  allowClientClassCreation: true,
  // the default files adapter is GridFS (MongoDB only): keep files on disk
  filesAdapter: { module: '@parse/fs-files-adapter', options: { filesSubDirectory: '' } },
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  logLevel: 'warn',
};
