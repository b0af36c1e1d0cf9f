<html>
<body>
<h2>%%PRODUCT%% migration: pass %%PASS%% complete</h2>
<p>Items migrated in this pass: %%OVERALLMIGRATE%%<br/>Errors: %%ERRORCOUNT%%</p>
<table border="1">%%PROGRESSTABLE%%</table>
<br/>
<table border="1">%%ERRORTABLE%%</table>
</body>
</html>
